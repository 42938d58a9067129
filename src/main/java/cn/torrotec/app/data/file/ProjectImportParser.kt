/*
 * Reads survey data from instrument and software exports into a RawProjectFile. parse picks a
 * reader by extension, and otherwise parseByContent guesses from the bytes and lines. Each text
 * reader feeds points and observations into an ImportedProjectBuilder, which merges repeated
 * points by name, registers both ends of every observation and refuses an empty result in build.
 * GSI and SDR zenith angles go through zenithToVerticalAngle, and the readers report bad input as
 * ImportException quoting the value or line.
 */
package cn.torrotec.app.data.file

import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlinx.serialization.json.JsonPrimitive

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * Turns a picked file or instrument text into a project. The extension chooses the format; .txt
 * and unknown names are recognised by content. Angles stay packed ddd.mmss numbers, distances and
 * heights are metres. Station coordinates follow the engine: x is east, y is north.
 */
object ProjectImportParser {
    /**
     * Matches the start of a GSI line: an optional '*', a two-digit WI code, four digits or dots,
     * a sign and data, e.g. "*110001+0000A12".
     */
    private val gsiLine = Regex("""^\*?\d{2}[\d.]{4}[+-]\S+""")
    /**
     * Matches an SDR record code such as "02NM"; a GSI line fails here because its third character
     * is a digit or a dot.
     */
    private val sdrLine = Regex("""^\d{2}[A-Z][A-Z0-9]""")
    private val nikonLine = Regex("""^(ST|SS|F1),""")
    private val whitespace = Regex("""\s+""")

    /**
     * The BOM is stripped before any reader sees the text, while .xls gets the raw bytes.
     * Extensions are compared in lower case. A name without a dot, .txt and any unlisted extension
     * all go to content detection.
     */
    fun parse(fileName: String, bytes: ByteArray): RawProjectFile {
        val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "json" -> decodeJson(text)
            "xls" -> LeicaXlsParser.parse(bytes)
            "gsi" -> parseLeicaGsi(text)
            "sdr" -> parseSokkiaSdr(text)
            "raw" -> parseNikonRaw(text)
            "jxl" -> parseTrimbleJobXml(text)
            "dat" -> parseCassDat(text)
            "in1" -> parseIn1(text)
            else -> parseByContent(fileName, bytes, text)
        }
    }

    private fun parseByContent(fileName: String, bytes: ByteArray, text: String): RawProjectFile {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // The order settles overlaps. The binary Excel test runs first, then JSON and JobXML are
        // checked on the whole text. After that, the first line pattern with any matching trimmed
        // line wins, so a file with both GSI and SDR lines reads as GSI. CASS DAT is the last
        // guess and needs every line to have four or more comma fields.
        return when {
            LeicaXlsParser.isBinaryExcel(bytes) -> LeicaXlsParser.parse(bytes)
            text.trimStart().startsWith("{") -> decodeJson(text)
            text.contains("<JobXML", ignoreCase = true) -> parseTrimbleJobXml(text)
            lines.any { gsiLine.containsMatchIn(it) } -> parseLeicaGsi(text)
            lines.any { sdrLine.containsMatchIn(it) } -> parseSokkiaSdr(text)
            lines.any { nikonLine.containsMatchIn(it) } -> parseNikonRaw(text)
            lines.isNotEmpty() && lines.all { it.split(',').size >= 4 } -> parseCassDat(text)
            else -> throw ImportException("无法识别文件格式：$fileName")
        }
    }

    /**
     * Only IllegalArgumentException and its subclasses become ImportException; other exceptions
     * pass through.
     */
    private fun decodeJson(text: String): RawProjectFile = try {
        ProjectJsonCodec.decode(text)
    } catch (e: IllegalArgumentException) {
        throw ImportException("JSON 项目文件无法解析。")
    }

    /**
     * Each line is one target measured from the setup; GSI words are WI code (2), info (4), sign
     * and data. WI 11 names the target, 21/22 are horizontal and zenith angles, 31/32 slope and
     * horizontal distances, 33 the height difference, 81-83 the target's east, north and height,
     * 87 the target height. The file names no setup, so all targets hang on one station, which
     * joins with the first measurement.
     */
    private fun parseLeicaGsi(text: String): RawProjectFile {
        val project = ImportedProjectBuilder()
        val station = "测站1"
        // Each line is trimmed and a leading '*' removed. Words of seven characters or fewer are
        // then dropped because they hold no data, and associateBy keeps the last word when a WI
        // code repeats.
        text.lines().forEach { line ->
            val words = line.trim().removePrefix("*").split(whitespace).filter { it.length > 7 }
                .associateBy { it.take(2) }
            // Lines without WI 11 are skipped. Leading zeros are stripped from the name: data
            // "00000A12" gives "A12", and "0000" gives "0".
            val target = words["11"]?.substring(7)?.trimStart('0')?.ifEmpty { "0" } ?: return@forEach
            val measured = listOf("21", "22", "31", "32", "33").any { it in words }
            // Registering the setup first puts it before its first target in the builder's order;
            // coordinate-only lines never create it.
            if (measured) project.station(RawStation(station))
            val east = words["81"]?.let(::gsiNumber)
            // WI 81, 82 and 83 become x, y and z. The builder keeps earlier values where these are
            // null, so a coordinate line and a measured line for one point combine.
            project.station(RawStation(target, x = east, y = words["82"]?.let(::gsiNumber), z = words["83"]?.let(::gsiNumber)))
            if (!measured) return@forEach
            project.observation(
                RawObservation(
                    station = station,
                    target = target,
                    direction = words["21"]?.let(::gsiNumber),
                    vangle = words["22"]?.let(::gsiNumber)?.let(::zenithToVerticalAngle),
                    slopeDistance = words["31"]?.let(::gsiNumber),
                    distance = words["32"]?.let(::gsiNumber),
                    height = words["33"]?.let(::gsiNumber),
                    targetHeight = words["87"]?.let(::gsiNumber),
                ),
            )
        }
        return project.build()
    }

    // The unit digit is the word's sixth character: 0, 6 and 8 are metres to 1, 0.1 and 0.01 mm,
    // 4 is ddd mm ss with tenths of a second, so "+01234560" reads 12.3456.
    private fun gsiNumber(word: String): Double {
        // The data must be a whole number; a point name or a decimal point here throws.
        val digits = word.substring(7).toLongOrNull() ?: throw ImportException("GSI 数据无法解析：$word")
        // Example: "31..00+00012345" has unit '0' and data 12345, giving 12.345. A '-' in the sign
        // position negates the value, and any other character there reads as positive.
        val divisor = when (word[5]) {
            '0' -> 1_000.0
            '6' -> 10_000.0
            '4', '8' -> 100_000.0
            else -> throw ImportException("不支持的 GSI 单位：$word")
        }
        return (if (word[6] == '-') -digits else digits) / divisor
    }

    /**
     * A 4-character record code, then 16-character fields. 02: station, north, east, height,
     * instrument height. 09: station, target, slope distance, zenith, horizontal angle. 11:
     * station, target, horizontal angle, slope distance, target height.
     */
    private fun parseSokkiaSdr(text: String): RawProjectFile {
        val project = ImportedProjectBuilder()
        // Lines are not trimmed, because the fields sit at fixed columns from the fifth character
        // on.
        text.lines().filter { it.length > 4 }.forEach { line ->
            val fields = line.substring(4).chunked(16).map { it.trim() }
            fun number(index: Int) = number(fields.getOrNull(index), line)
            fun name(index: Int) = fields.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: throw ImportException("SDR 记录缺少点名：$line")
            // Only the first two characters pick the record, and other codes are ignored; blank
            // fields give null. An 02 line with chunks A1, 1000.0, 2000.0, 50.0 and 1.5 gives
            // station A1 with type 11, x 2000.0, y 1000.0, z 50.0 and instrument height 1.5.
            when (line.take(2)) {
                "02" -> project.station(knownStation(name(0), east = number(2), north = number(1), height = number(3), instrumentHeight = number(4)))
                "09" -> project.observation(
                    RawObservation(name(0), name(1), direction = number(4), slopeDistance = number(2), vangle = number(3)?.let(::zenithToVerticalAngle)),
                )
                "11" -> project.observation(
                    RawObservation(name(0), name(1), direction = number(2), slopeDistance = number(3), targetHeight = number(4)),
                )
            }
        }
        return project.build()
    }

    /**
     * ST: station, instrument height, backsight, backsight direction. SS and F1: target,
     * horizontal angle, slope distance, target height, measured from the last ST.
     */
    private fun parseNikonRaw(text: String): RawProjectFile {
        val project = ImportedProjectBuilder()
        var station: String? = null
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val fields = line.split(',').map { it.trim() }
            fun number(index: Int) = number(fields.getOrNull(index), line)
            when (fields[0]) {
                "ST" -> {
                    val name = fields.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: throw ImportException("RAW 测站记录缺少点名：$line")
                    station = name
                    project.station(RawStation(name, instrumentHeight = number(2)))
                    // A non-empty fourth field adds a backsight observation from the new station,
                    // with the fifth field as its direction.
                    fields.getOrNull(3)?.takeIf { it.isNotEmpty() }?.let { backsight ->
                        project.observation(RawObservation(name, backsight, direction = number(4)))
                    }
                }
                "SS", "F1" -> project.observation(
                    RawObservation(
                        station ?: throw ImportException("RAW 观测记录前缺少测站（ST）记录。"),
                        fields.getOrNull(1) ?: throw ImportException("RAW 观测记录缺少点名：$line"),
                        direction = number(2),
                        slopeDistance = number(3),
                        targetHeight = number(4),
                    ),
                )
            }
        }
        return project.build()
    }

    /** Point: Name, East, North, Elevation. RawObservation: Station, Target, HorizontalAngle, SlopeDistance. */
    private fun parseTrimbleJobXml(text: String): RawProjectFile {
        val project = ImportedProjectBuilder()
        // Elements are found by non-greedy regular expressions, not an XML parser. Only bare tags
        // without attributes match, and a block ends at the first closing tag of its name.
        fun blocks(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).findAll(text).map { it.groupValues[1] }
        fun String.tag(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(this)?.groupValues?.get(1)?.trim()
        // All points are added before any observation, so they lead the station list; an absent
        // tag gives null.
        blocks("Point").forEach { point ->
            val name = point.tag("Name") ?: throw ImportException("JobXML 点记录缺少 Name。")
            project.station(knownStation(name, east = number(point.tag("East"), point), north = number(point.tag("North"), point), height = number(point.tag("Elevation"), point)))
        }
        blocks("RawObservation").forEach { observation ->
            project.observation(
                RawObservation(
                    observation.tag("Station") ?: throw ImportException("JobXML 观测记录缺少 Station。"),
                    observation.tag("Target") ?: throw ImportException("JobXML 观测记录缺少 Target。"),
                    direction = number(observation.tag("HorizontalAngle"), observation),
                    slopeDistance = number(observation.tag("SlopeDistance"), observation),
                ),
            )
        }
        return project.build()
    }

    /** Coordinate lines: name, (code,) east, north, height. */
    private fun parseCassDat(text: String): RawProjectFile {
        val project = ImportedProjectBuilder()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val fields = line.split(',').map { it.trim() }
            if (fields.size < 4 || fields[0].isEmpty()) throw ImportException("DAT 坐标行格式错误：$line")
            // The last three fields are east, north and height, so a code column in between is
            // ignored. For example, "P1,,100.0,200.0,30.0" gives x 100.0, y 200.0 and z 30.0, and
            // a blank height gives type 10.
            val values = fields.takeLast(3)
            project.station(knownStation(fields[0], east = number(values[0], line), north = number(values[1], line), height = number(values[2], line)))
        }
        return project.build()
    }

    /**
     * Planar network input. Line 1: direction error (″), fixed (mm) and proportional (ppm)
     * distance errors. Then known points "name,X,Y", then station blocks: a line holding only the
     * station's name, then "target,L,ddd.mmss" directions and "target,S,metres" distances. A
     * direction and a distance to the same target make one observation.
     */
    private fun parseIn1(text: String): RawProjectFile {
        // Fields are trimmed and trailing empties dropped, so "A,," is a one-field station line
        // and blank lines vanish.
        val lines = text.lines().map { line -> line.split(',').map { it.trim() }.dropLastWhile { it.isEmpty() } }.filter { it.isNotEmpty() }
        val errors = lines.firstOrNull()?.takeIf { it.size == 3 }?.map { it.toDoubleOrNull() }?.takeIf { null !in it }
            ?: throw ImportException("IN1 首行应为方向误差、测距固定误差和比例误差。")
        val para = listOf("MO", "MS", "MR").zip(errors.map { JsonPrimitive(it) }).toMap()
        val project = ImportedProjectBuilder()
        // Keyed by station and target in first-seen order, so L and S lines to one target merge
        // into one observation, and a repeated line overwrites the earlier value.
        val observations = linkedMapOf<Pair<String, String>, RawObservation>()
        var station: String? = null
        lines.drop(1).forEach { fields ->
            val line = fields.joinToString(",")
            val code = fields.getOrNull(1)?.uppercase()
            // Branch order matters. One field starts a station, and three fields with L, S or A in
            // any case are an observation. Only after those checks are three fields read as a
            // known point, which is accepted only before the first station line.
            when {
                fields.size == 1 -> station = fields[0].also { project.station(RawStation(it)) }
                fields.size == 3 && code in listOf("L", "S", "A") -> {
                    val from = station ?: throw ImportException("IN1 观测行前缺少测站行：$line")
                    val key = from to fields[0]
                    project.station(RawStation(fields[0]))
                    val value = number(fields[2], line)
                    val old = observations[key] ?: RawObservation(from, fields[0])
                    // RawObservation has no field for an azimuth, so "A" lines are skipped.
                    when (code) {
                        "L" -> observations[key] = old.copy(direction = value)
                        "S" -> observations[key] = old.copy(distance = value)
                    }
                }
                // fields[1] becomes x and fields[2] becomes y, with type 10 and no height:
                // "K1,1000,2000" gives x 1000.0 and y 2000.0.
                fields.size == 3 && station == null ->
                    project.station(RawStation(fields[0], 10, number(fields[1], line), number(fields[2], line)))
                else -> throw ImportException("IN1 行格式错误：$line")
            }
        }
        observations.values.forEach(project::observation)
        val built = project.build()
        // Points not given as known points, whose type is still null, get type 0.
        return built.copy(stations = built.stations.map { if (it.type == null) it.copy(type = 0) else it }, para = para)
    }

    /**
     * Null or blank text means the value was not given; any other text must parse as a Double.
     */
    private fun number(text: String?, line: String): Double? {
        if (text.isNullOrBlank()) return null
        return text.toDoubleOrNull() ?: throw ImportException("无法解析数值“$text”：$line")
    }

    // Points with given coordinates are control points: 11 with a height, 10 with plane only.
    private fun knownStation(name: String, east: Double?, north: Double?, height: Double?, instrumentHeight: Double? = null) =
        RawStation(name, if (height != null) 11 else 10, east, north, height, instrumentHeight)
}

/**
 * Stations are kept by name in first-insertion order, and observations in arrival order with
 * duplicates kept.
 */
private class ImportedProjectBuilder {
    private val stations = linkedMapOf<String, RawStation>()
    private val observations = mutableListOf<RawObservation>()

    // A later record of the same point fills in what the earlier one left empty.
    fun station(station: RawStation) {
        val old = stations[station.name]
        // Re-putting a key keeps its position in the map. The new record's non-null values replace
        // the stored ones, and its nulls keep them: (A, 11, 1.0, 2.0, 3.0, null) followed by (A,
        // null, null, null, null, 1.5) gives (A, 11, 1.0, 2.0, 3.0, 1.5).
        stations[station.name] = if (old == null) station else RawStation(
            station.name,
            station.type ?: old.type,
            station.x ?: old.x,
            station.y ?: old.y,
            station.z ?: old.z,
            station.instrumentHeight ?: old.instrumentHeight,
        )
    }

    fun observation(observation: RawObservation) {
        // Both ends are registered by name, so every observation's stations appear in the list in
        // the order they are first met.
        station(RawStation(observation.station))
        station(RawStation(observation.target))
        observations += observation
    }

    fun build(): RawProjectFile {
        // Every observation registers its ends, so this throws exactly when no station was
        // recorded.
        if (stations.isEmpty() && observations.isEmpty()) throw ImportException("文件中未读取到测站或观测数据。")
        return RawProjectFile(stations = stations.values.toList(), observations = observations)
    }
}

/**
 * The engine reads vangle as an elevation angle, so a zenith distance z (packed ddd.mmss) becomes
 * 90° − z: 89.1234 gives 0.4726.
 */
internal fun zenithToVerticalAngle(zenith: Double): Double {
    // Minutes come from a rounded, scaled fraction, so binary error, such as 0.1234 × 100 landing
    // just under 12.34, cannot lose a minute. For example, 89.1234 gives 89 × 3600 + 12 × 60 + 34
    // = 321154 s.
    fun seconds(dms: Double): Double {
        val value = abs(dms)
        val degrees = floor(value)
        val minutes = floor(round((value - degrees) * 1e6) / 1e4)
        return (degrees * 3600 + minutes * 60 + ((value - degrees) * 100 - minutes) * 100) * if (dms < 0) -1 else 1
    }
    // 324000 s is 90°, and the result is rounded to 0.01 s. A zenith of 95.3000 gives −19800 s,
    // which is returned as −5.3.
    val total = round((324_000.0 - seconds(zenith)) * 100) / 100
    val value = abs(total)
    val degrees = floor(value / 3600)
    val minutes = floor((value - degrees * 3600) / 60)
    // Packing works on the absolute value: 2846 s gives 0 + 47/100 + 26/10000 = 0.4726, and the
    // sign is applied afterwards.
    val packed = degrees + minutes / 100 + (value - degrees * 3600 - minutes * 60) / 10_000
    return if (total < 0) -packed else packed
}
