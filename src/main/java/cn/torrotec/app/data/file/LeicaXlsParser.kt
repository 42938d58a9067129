/*
 * Reads a binary spreadsheet workbook holding an instrument's statistics sheet and turns it into a
 * RawProjectFile with one occupied station and the targets observed from it. parse takes the
 * workbook stream out of the compound container. parseBiffCells walks that stream's records into a
 * row/column map of strings and numbers. parseLeicaStatistics then finds the station label and the
 * statistics header in that map and reads the rows below the header. A missing station, header,
 * cell or observation ends the import with ImportException.
 */
package cn.torrotec.app.data.file

import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation

object LeicaXlsParser {
    /**
     * Eight-byte prefix that isBinaryExcel compares against the start of the data.
     */
    private val oleSignature = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(),
        0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte(),
    )

    /**
     * True only when the data holds at least eight bytes and its first eight match the prefix
     * exactly; shorter input returns false.
     */
    fun isBinaryExcel(data: ByteArray): Boolean =
        data.size >= oleSignature.size && data.take(oleSignature.size) == oleSignature.toList()

    fun parse(data: ByteArray): RawProjectFile {
        val compound = ExcelCompoundDocument(data)
        val workbook = compound.stream(listOf("Workbook", "Book"))
        return parseLeicaStatistics(parseBiffCells(workbook))
    }

    private fun parseLeicaStatistics(cells: Map<ExcelCellKey, ExcelCellValue>): RawProjectFile {
        val stationName = leicaStationName(cells)
            ?: throw ImportException("Excel 手簿中未找到“测站点”。")
        val headerRow = leicaStatisticsHeaderRow(cells)
            ?: throw ImportException("Excel 手簿中未找到“归零方向均值”的统计结果区。")
        val stations = mutableListOf<RawStation>()
        val observations = mutableListOf<RawObservation>()
        // Insertion-ordered, so stations keep the order in which names are first met, with the
        // occupied station first.
        val seenTargets = linkedSetOf<String>()

        fun ensureStation(name: String) {
            val cleaned = name.trim()
            // Blank names and names already recorded are dropped, so a target that appears on
            // several rows adds only one station.
            if (cleaned.isBlank() || !seenTargets.add(cleaned)) return
            stations += RawStation(cleaned, 0)
        }

        ensureStation(stationName)
        // Reads at most 80 rows below the header: column 1 holds the target, 3 the direction, 7
        // the zenith mean with 6 as fallback, and 9 the distance.
        for (row in headerRow + 1..headerRow + 80) {
            val target = excelString(cells[ExcelCellKey(row, 1)])
            if (target.isNullOrBlank()) {
                // Blank targets in the first three rows below the header are skipped and later
                // ones end the table; with the header on row 10, blanks on rows 11 to 13 pass and
                // a blank on row 14 stops.
                if (row > headerRow + 3) break
                continue
            }
            // Rows whose target cell repeats a header or remark marker are skipped.
            if (target.contains("目标点") || target.contains("备注")) continue

            // A row without a numeric direction is dropped entirely, and its target is not added
            // as a station.
            val zeroMeanDirection = excelNumber(cells[ExcelCellKey(row, 3)]) ?: continue
            val zenithMean = excelNumber(cells[ExcelCellKey(row, 7)])
                ?: excelNumber(cells[ExcelCellKey(row, 6)])
            val distance = excelNumber(cells[ExcelCellKey(row, 9)])

            ensureStation(target)
            // Zenith and distance may be null; a zenith value goes through zenithToVerticalAngle
            // before it is stored.
            observations += RawObservation(
                station = stationName,
                target = target,
                direction = zeroMeanDirection,
                vangle = zenithMean?.let(::zenithToVerticalAngle),
                distance = distance,
            )
        }

        if (observations.isEmpty()) {
            throw ImportException("Excel 手簿统计区未读取到观测记录。")
        }
        return RawProjectFile(
            stations = stations,
            observations = observations,
        )
    }

    private fun leicaStationName(cells: Map<ExcelCellKey, ExcelCellValue>): String? {
        // Searches rows 0 to 20 and columns 0 to 8, and the first cell containing the marker
        // decides the result, even when nothing usable follows it.
        for (row in 0..20) {
            for (col in 0..8) {
                val text = excelString(cells[ExcelCellKey(row, col)]) ?: continue
                if (!text.contains("测站点")) continue
                // Keeps the text after the last full-width or ASCII colon and removes every
                // lowercase m, so a cell ending in "：K3 m" gives "K3"; a blank remainder gives
                // null.
                return text
                    .split('：', ':')
                    .lastOrNull()
                    ?.replace("m", "")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
            }
        }
        return null
    }

    private fun leicaStatisticsHeaderRow(cells: Map<ExcelCellKey, ExcelCellValue>): Int? {
        // A map with no cells has no rows to search.
        val maxRow = cells.keys.maxOfOrNull { it.row } ?: return null
        for (row in 0..maxRow) {
            // Texts from columns 0 to 14 are joined, so the two markers may sit in different cells
            // of one row; the first such row wins.
            val text = (0..14)
                .mapNotNull { col -> excelString(cells[ExcelCellKey(row, col)]) }
                .joinToString(" ")
            if (text.contains("归零方向均值") && text.contains("目标点")) return row
        }
        return null
    }

    /** 解析 Workbook / Book 二进制，抽出单元格（字符串、数值） */
    private fun parseBiffCells(workbook: ByteArray): Map<ExcelCellKey, ExcelCellValue> {
        val cells = mutableMapOf<ExcelCellKey, ExcelCellValue>()
        var sst: List<String> = emptyList()
        var off = 0
        // Each record is a 2-byte id and a 2-byte payload length followed by the payload; unknown
        // ids are skipped by jumping past the payload, and a payload that runs past the end stops
        // the scan.
        while (off + 4 <= workbook.size) {
            val id = leUInt16(workbook, off)
            val length = leUInt16(workbook, off + 2)
            val payloadStart = off + 4
            val payloadEnd = payloadStart + length
            if (payloadEnd > workbook.size) break
            val data = workbook.copyOfRange(payloadStart, payloadEnd)
            // A later record for the same row and column replaces the earlier cell.
            when (id) {
                0x0006 -> { // FORMULA 缓存结果，仅取有限数值
                    // Row is read at payload offset 0, column at 2 and the 8-byte value at 6;
                    // bytes 4 and 5 are not read.
                    if (data.size >= 14) {
                        val value = Double.fromBits(leUInt64(data, 6))
                        if (!value.isInfinite() && !value.isNaN()) {
                            cells[ExcelCellKey(leUInt16(data, 0), leUInt16(data, 2))] =
                                ExcelCellValue.NumberValue(value)
                        }
                    }
                }

                0x0203 -> { // NUMBER 双精度数值
                    if (data.size >= 14) {
                        val key = ExcelCellKey(leUInt16(data, 0), leUInt16(data, 2))
                        // Unlike the formula branch, a stored NaN or infinity is kept.
                        cells[key] = ExcelCellValue.NumberValue(Double.fromBits(leUInt64(data, 6)))
                    }
                }

                0x027E -> { // RK
                    if (data.size >= 10) {
                        val key = ExcelCellKey(leUInt16(data, 0), leUInt16(data, 2))
                        cells[key] = ExcelCellValue.NumberValue(decodeRk(leUInt32(data, 6)))
                    }
                }

                0x00BD -> { // MULRK
                    if (data.size >= 6) {
                        val row = leUInt16(data, 0)
                        var col = leUInt16(data, 2)
                        var pos = 4
                        // Each entry is 6 bytes with its RK value in the last 4, and the column
                        // rises by one per entry; the final 2 payload bytes are never read as an
                        // entry, so a 24-byte payload gives three cells, at offsets 4, 10 and 16.
                        while (pos + 6 <= data.size - 2) {
                            val key = ExcelCellKey(row, col)
                            cells[key] = ExcelCellValue.NumberValue(decodeRk(leUInt32(data, pos + 2)))
                            col += 1
                            pos += 6
                        }
                    }
                }

                0x00FC -> { // SST 共享字符串表
                    // A later table replaces the earlier one.
                    sst = parseBiffSharedStrings(data)
                }

                0x00FD -> { // LABELSST
                    if (data.size >= 10) {
                        val key = ExcelCellKey(leUInt16(data, 0), leUInt16(data, 2))
                        // An index outside the current table leaves the cell unset, and so does
                        // any label met before the table.
                        sst.getOrNull(leUInt32(data, 6).toInt())?.let {
                            cells[key] = ExcelCellValue.StringValue(it)
                        }
                    }
                }

                0x0204 -> { // LABEL
                    if (data.size >= 8) {
                        val key = ExcelCellKey(leUInt16(data, 0), leUInt16(data, 2))
                        val textLength = leUInt16(data, 6)
                        // The character count comes from offset 6, and decoding starts at the
                        // flags byte at offset 8.
                        cells[key] = ExcelCellValue.StringValue(decodeBiffString(data, 8, textLength).value)
                    }
                }
            }
            off = payloadEnd
        }
        if (cells.isEmpty()) throw ImportException("Excel 工作簿中未读取到可用单元格。")
        return cells
    }

    private fun parseBiffSharedStrings(data: ByteArray): List<String> {
        if (data.size < 8) return emptyList()
        // Reading stops at this count or when fewer than three bytes remain, so a short payload
        // gives fewer strings than the count.
        val uniqueCount = leUInt32(data, 4).toInt()
        val strings = mutableListOf<String>()
        var offset = 8
        while (offset + 3 <= data.size && strings.size < uniqueCount) {
            // Each entry starts with its 2-byte character count, then the body that
            // decodeBiffString reads and skips past.
            val charCount = leUInt16(data, offset)
            offset += 2
            val decoded = decodeBiffString(data, offset, charCount)
            strings += decoded.value
            offset = decoded.nextOffset
        }
        return strings
    }

    /** 解码 BIFF 字符串：1 字节选项标志 + (可选格式运行数) + (可选扩展数据长度) + 字符，其后跳过格式运行与扩展数据 */
    private fun decodeBiffString(data: ByteArray, startOffset: Int, characterCount: Int): DecodedBiffString {
        // With no flags byte, returns an empty string and leaves the offset where it was.
        if (startOffset >= data.size) return DecodedBiffString("", startOffset)

        val flags = byteAt(data, startOffset)
        // Bit 0 clear means one byte per character, read as ISO-8859-1; bit 0 set means two bytes
        // per character, read as UTF-16LE.
        val compressed = flags.toInt() and 0x01 == 0
        val hasFormats = flags.toInt() and 0x08 != 0
        val hasAsian = flags.toInt() and 0x04 != 0

        var offset = startOffset + 1
        var runCount = 0
        var extSize = 0
        if (hasFormats && offset + 2 <= data.size) {
            runCount = leUInt16(data, offset)
            offset += 2
        }
        if (hasAsian && offset + 4 <= data.size) {
            extSize = leUInt32(data, offset).toInt()
            offset += 4
        }

        val charBytes = if (compressed) characterCount else characterCount * 2
        // Character data cut short by the buffer end is decoded from whatever bytes remain.
        val end = minOf(offset + charBytes, data.size)
        val raw = data.copyOfRange(offset, end)
        val value = if (compressed) String(raw, Charsets.ISO_8859_1) else String(raw, Charsets.UTF_16LE)
        // The next offset skips 4 bytes per format run plus the extension size and is capped at
        // the buffer end: with flags at 10 and two runs, three two-byte characters span 13 to 18,
        // end is 19 and the next offset is 27.
        return DecodedBiffString(value, minOf(end + runCount * 4 + extSize, data.size))
    }

    /** RK 编码解码：位0=×0.01，位1=整数(=右移2)，否则为高32位浮点 */
    private fun decodeRk(raw: Long): Double {
        val divide100 = raw and 0x01L != 0L
        // raw.toInt() makes the 32-bit value signed, so the arithmetic shift keeps negative
        // integers negative; raw 495 has both low bits set and gives 123 / 100 = 1.23.
        val base = if (raw and 0x02L != 0L) {
            (raw.toInt() shr 2).toDouble()
        } else {
            // The upper 30 bits become the top bits of a double whose low 32 bits are zero.
            Double.fromBits((raw and 0xFFFFFFFCL) shl 32)
        }
        return if (divide100) base / 100.0 else base
    }

    private fun excelString(value: ExcelCellValue?): String? = when (value) {
        is ExcelCellValue.StringValue -> value.text.trim().takeIf { it.isNotBlank() }
        is ExcelCellValue.NumberValue -> {
            val number = value.number
            // Whole numbers print without decimals, so 12.0 gives "12", while 12.5 gives "12.5";
            // blank strings become null.
            if (number % 1.0 == 0.0) "%.0f".format(number) else number.toString()
        }
        null -> null
    }

    /**
     * Text is trimmed and stripped of plus signs before parsing, so "+12.5" gives 12.5; unparsable
     * text and empty cells give null.
     */
    private fun excelNumber(value: ExcelCellValue?): Double? = when (value) {
        is ExcelCellValue.NumberValue -> value.number
        is ExcelCellValue.StringValue -> value.text.trim().replace("+", "").toDoubleOrNull()
        null -> null
    }
}
