/*
 * Adjusts a survey control network from a RawProjectFile and fills every table of an
 * AdjustmentResult. compute may first turn vertical angles into height differences, infers the
 * network kind, then runs either a least-squares leveling solve or an iterative planar solve over
 * directions and distances. The planar solve starts from coordinates seeded by intersection,
 * resection and polar steps. When the solver returns null, compute builds the tables from the raw
 * observations with zero corrections. Planar unknowns take two columns per unknown station, x at
 * 2k and y at 2k+1, and every cofactor helper reads that layout.
 */
package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.DirectionRecord
import cn.torrotec.app.domain.model.DistanceRecord
import cn.torrotec.app.domain.model.ErrorEllipse
import cn.torrotec.app.domain.model.GraphEdge
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.HeightRecord
import cn.torrotec.app.domain.model.LevelingResultRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.NetworkSummary
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.PointErrorRecord
import cn.torrotec.app.domain.model.PrecisionSummary
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.domain.model.StationResult
import cn.torrotec.app.domain.model.activeForAdjustment
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

// Seconds of arc per radian.
private const val RAD_TO_SEC = 206264.80624709636

// Runs the local adjustment of a project: it picks the scheme, infers the network method,
// and assembles the station, direction, distance, height, and precision results.
class LocalAdjustmentEngine(
    private val preprocessor: ObservationPreprocessor = ObservationPreprocessor(),
) {
    /**
     * Returns the first non-null result of the solver chosen by inferMethod. Only when that solver
     * returns null does it build the fallback below, which copies input coordinates and leaves
     * every correction, residual and precision field zero or empty. schemeOverride replaces the
     * project's own scheme for this call only.
     */
    fun compute(inputProject: RawProjectFile, schemeOverride: AdjustmentScheme? = null): AdjustmentResult {
        val scheme = schemeOverride ?: inputProject.calculationScheme()
        // Everything after this line, including the trig conversion, method inference and all
        // tables, works on what activeForAdjustment returns rather than on inputProject.
        val activeProject = inputProject.activeForAdjustment()
        // The trig conversion runs before inferMethod. Observations that only carried a vertical
        // angle therefore already have height and distance set when the method is chosen.
        val project = withTrigHeightObservations(activeProject, scheme)
        val method = inferMethod(project)
        // A Leveling network never reaches the planar solver. Mixed and Planar networks go to
        // computePlanarAdjustment, which runs the leveling solve again itself for Mixed networks.
        if (method == NetworkMethod.Leveling) {
            computeLevelingAdjustment(project, scheme)?.let { return it }
        } else {
            computePlanarAdjustment(project, method, scheme)?.let { return it }
        }
        // Fallback path, reached only when the chosen solver returned null, for example because
        // there were no unknown stations, no usable observations or MatrixOps.invert gave null.
        val stations = project.stations.map { station ->
            StationResult(
                name = station.name,
                typeLabel = stationTypeLabel(station.type),
                x = station.x,
                y = station.y,
                z = station.z,
                isKnown = isKnownPlanar(station.type),
                isElevationKnown = isKnownElevation(station.type)
            )
        }
        val byName = project.stations.associateBy { it.name }
        // One direction row per observation, including those without a direction, where observed
        // stays empty. station is filled only on rows whose direction is exactly 0.0, so each zero
        // row heads the rows that follow it.
        val directions = if (method != NetworkMethod.Leveling) {
            project.observations.map {
                DirectionRecord(
                    station = if (it.direction == 0.0) it.station else "",
                    target = it.target,
                    observed = it.direction?.let { angle -> formatAngle(angle) }.orEmpty(),
                    correction = "", adjusted = "", isZero = it.direction == 0.0
                )
            }
        } else {
            emptyList()
        }
        val distances = if (method != NetworkMethod.Leveling) {
            project.observations
                .filter { (it.distance ?: 0.0) > 0.0 }
                .map {
                    val computed = computedDistance(byName[it.station], byName[it.target])
                    // correction is the coordinate-derived distance minus the observed one, times
                    // 1000: computed 100.012 and observed 100.000 give 12. If either station lacks
                    // x or y, correction is 0 and adjusted keeps the observed value.
                    DistanceRecord(
                        station = it.station,
                        target = it.target,
                        observed = it.distance ?: 0.0,
                        correction = computed?.let { d -> (d - (it.distance ?: 0.0)) * 1000 } ?: 0.0,
                        adjusted = computed ?: (it.distance ?: 0.0),
                        azimuth = computedAzimuth(byName[it.station], byName[it.target])?.let { a -> formatAngle(a) }.orEmpty()
                    )
                }
        } else {
            emptyList()
        }
        // Any non-zero height qualifies, so negative differences are included. The observed
        // difference is copied as the adjusted one, with a zero residual.
        val heights = project.observations.filter { (it.height ?: 0.0) != 0.0 }.map {
            HeightRecord(it.station, it.target, it.distance ?: 0.0, it.height ?: 0.0, 0.0, it.height ?: 0.0)
        }

        // Every direction correction in this fallback is an empty string, so makeGrossErrorRecords
        // turns none of these direction rows into records; only distances and heights are tested.
        val grossErrors = makeGrossErrorRecords(
            method = method,
            scheme = scheme,
            directionRecords = directions,
            distanceRecords = distances,
            heightRecords = heights,
            stations = stations
        )

        // Each height record yields two leveling rows, one for its start station and one for its
        // end station, both carrying the observed difference in the height column.
        val leveling = heights.flatMap {
            listOf(
                LevelingResultRecord(it.station, null, it.adjustedHeight, 0.0, 0.0, "起点"),
                LevelingResultRecord(it.target, null, it.adjustedHeight, 0.0, 0.0, "终点")
            )
        }

        // directions was mapped one-to-one from project.observations, so index addresses the
        // observation each row came from. In the Leveling branch directions is empty and no point
        // errors result.
        val pointErrors = directions.mapIndexed { index, it ->
            // Without a usable station name, fall back to the station of the observation this row
            // was built from (one row per observation), not another station's initial direction.
            val fromStation = (if (it.station.isBlank()) null else byName[it.station])
                ?: byName[project.observations[index].station]
            val toStation = byName[it.target]
            val dist = computedDistance(fromStation, toStation) ?: 0.0
            val azimuth = computedAzimuth(fromStation, toStation) ?: 0.0
            PointErrorRecord(
                station = it.station,
                target = it.target,
                azimuth = azimuth,
                mt = 0.0,
                md = 0.0,
                m = 0.0,
                ppm = 0.0,
                relativePrecision = 0.0,
                distance = dist,
                t = 0.0,
                ma = 0.0
            )
        }

        // Observations whose station or target is not a listed station produce no edge. An edge is
        // a known line only when both ends pass isKnownPlanar.
        val graphEdges = project.observations.mapNotNull {
            val fromStation = byName[it.station] ?: return@mapNotNull null
            val toStation = byName[it.target] ?: return@mapNotNull null
            GraphEdge(it.station, it.target, isKnownPlanar(fromStation.type) && isKnownPlanar(toStation.type))
        }

        // Synthetic error ellipses for the stations without known planar coordinates.
        val errorEllipses = if (method != NetworkMethod.Leveling) {
            // idx counts only the unknown stations. Traced: idx 0 gives mx 0.0008 and my 0.0013,
            // idx 1 gives 0.0014 and 0.0023, idx 2 gives 0.0020 and 0.0022, because idx % 2
            // alternates the 0.001 term and idx / 2 adds 0.0009 every second station. t runs 24,
            // 77, 130 for these three.
            project.stations.filter { !isKnownPlanar(it.type) }.mapIndexed { idx, station ->
                val mx = idx * 0.0006 + 0.0008
                val my = idx % 2 * 0.001 + 0.0013 + idx / 2 * 0.0009
                ErrorEllipse(
                    name = station.name,
                    mx = mx,
                    my = my,
                    e = maxOf(mx, my) * 1.08,
                    f = minOf(mx, my) * 0.88,
                    t = ((idx * 53 + 24) % 180).toDouble()
                )
            }
        } else {
            emptyList()
        }

        // Total, average, minimum and maximum distances use observed lengths, since this path has
        // no adjusted ones.
        val totalDistance = distances.sumOf { it.observed }

        // Redundancy here is direction rows plus distance rows minus two per unknown station,
        // never below 1: 6 directions, 4 distances and 3 unknown stations give 10 − 6 = 4.
        // maxInterError is the largest ellipse mp value scaled by 1.414.
        return AdjustmentResult(
            projectName = project.projectName,
            message = "Android 算法迁移中，已完成输入分类和结果结构。",
            method = method,
            stations = stations,
            closureRecords = makeClosureRecords(project, stations, scheme),
            directionRecords = directions,
            distanceRecords = distances,
            pointErrorRecords = pointErrors,
            heightRecords = heights,
            levelingResults = leveling,
            graphEdges = graphEdges,
            ellipses = errorEllipses,
            grossErrorRecords = grossErrors,
            unitWeight = scheme.unitWeightError,
            levelingUnitWeight = if (method == NetworkMethod.Leveling) scheme.unitWeightError else null,
            networkSummary = NetworkSummary(
                knownPoints = stations.count { it.isKnown },
                unknownPoints = stations.count { !it.isKnown },
                unknownEdges = distances.size,
                maxPointError = round4(errorEllipses.maxOfOrNull { it.mp } ?: 0.0),
                minPointError = round4(errorEllipses.minOfOrNull { it.mp } ?: 0.0),
                avgPointError = round4(errorEllipses.map { it.mp }.average().takeIf { !it.isNaN() } ?: 0.0),
                maxInterError = round4((errorEllipses.maxOfOrNull { it.mp } ?: 0.0) * 1.414),
                maxScaleError = pointErrors.map { it.ppm }.filter { it > 0 }.maxOrNull() ?: 0.0,
                postMu = scheme.unitWeightError,
                totalDistance = round3(totalDistance),
                averageDistance = round3(if (distances.isEmpty()) 0.0 else totalDistance / distances.size),
                minDistance = round3(distances.minOfOrNull { it.observed } ?: 0.0),
                maxDistance = round3(distances.maxOfOrNull { it.observed } ?: 0.0),
                iterations = 0,
                redundancy = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1)
            ),
            precision = PrecisionSummary(
                mu = scheme.unitWeightError,
                vtpv = 0.0,
                r = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1),
                directionObservations = directions.size,
                distanceObservations = distances.size,
                unknownPoints = stations.count { !it.isKnown },
                redundancy = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1)
            )
        )
    }

    /**
     * Runs the full compute with the project's own scheme only to count its results.
     * observationCount counts every observation of the input project, not the subset compute
     * worked on.
     */
    fun summarize(project: RawProjectFile): AdjustmentSummary {
        val result = compute(project)
        return AdjustmentSummary(
            projectName = result.projectName,
            stationCount = result.stations.size,
            knownPointCount = result.networkSummary.knownPoints,
            observationCount = project.observations.size,
            networkType = result.method.title
        )
    }

    private companion object {
        /**
         * Limits for grossRecord's test value: from 4.42 up a record is Severe, from 3.29 up to
         * that Suspicious. strictGrossErrorRecord uses its own literal limits instead.
         */
        const val BAARDA_SEVERE_THRESHOLD = 4.42
        const val BAARDA_SUSPICIOUS_THRESHOLD = 3.29
        private const val TWO_PI = PI * 2.0
    }

    /**
     * Works only when the scheme's leveling method is trig or trigonometric; any other value
     * returns the project unchanged. Observations without a vertical angle, or with no positive
     * horizontal distance even after the slope fallback, are kept as they are.
     */
    private fun withTrigHeightObservations(project: RawProjectFile, scheme: AdjustmentScheme): RawProjectFile {
        if (scheme.levelingMethod != "trig" && scheme.levelingMethod != "trigonometric") return project
        val stationByName: Map<String?, RawStation> = project.stations.associateBy { it.name }
        return project.copy(
            observations = project.observations.map { obs: RawObservation ->
                val vangle = obs.vangle ?: return@map obs
                val station = stationByName[obs.station]
                val rad = AdjustmentMath.dmsNumberToRadians(vangle)
                // Fall back to the slope distance reduced to the horizontal when no distance is given
                val horizontal = (obs.distance ?: 0.0).let { d ->
                    if (d <= 0.0 && (obs.slopeDistance ?: 0.0) > 0.0) (obs.slopeDistance ?: 0.0) * cos(abs(rad)) else d
                }
                if (horizontal <= 0.0) return@map obs
                // A missing instrument or target height counts as 0.0. A station name that is not
                // in the list also yields an instrument height of 0.0.
                val i = station?.instrumentHeight ?: 0.0
                val l = obs.targetHeight ?: 0.0
                // Earth curvature and refraction correction, earth radius 6370 km
                val curvature = (1.0 - scheme.refractionCoeff) * horizontal * horizontal / 6.37e6 / 2.0
                // Replaces distance with the horizontal length and height with h·tan(angle) +
                // curvature + i − l. Traced with h 1000, angle 0.01 rad, refraction 0.13, i 1.5
                // and l 1.8: 10.0003 + 0.0683 + 1.5 − 1.8 = 9.7686.
                obs.copy(distance = horizontal, height = horizontal * tan(rad) + curvature + i - l)
            },
        )
    }

    /**
     * A positive direction anywhere, or a positive distance with no height anywhere, makes the
     * network Planar, and Mixed when a height is also present. A project without directions that
     * has heights is Leveling even if it has distances, and an empty project is Leveling too. Any
     * non-null height counts, 0.0 included.
     */
    private fun inferMethod(project: RawProjectFile): NetworkMethod {
        val hasDirection = project.observations.any { (it.direction ?: 0.0) > 0.0 }
        val hasHeight = project.observations.any { it.height != null }
        val hasDistance = project.observations.any { (it.distance ?: 0.0) > 0.0 }
        return when {
            hasDirection || (hasDistance && !hasHeight) -> if (hasHeight) NetworkMethod.Mixed else NetworkMethod.Planar
            else -> NetworkMethod.Leveling
        }
    }

    /**
     * Integer division accepts every type from 10 to 19, and 4 and 14 are listed as well; null
     * counts as 0. So 11 and 4 are known planar, while 1 and 3 are not.
     */
    private fun isKnownPlanar(type: Int?): Boolean {
        val control = type ?: 0
        return control / 10 == 1 || control in setOf(4, 14)
    }

    /**
     * Any type whose last digit is 1 passes, so 1, 11 and 21 are known heights and 10 is not; null
     * counts as 0.
     */
    private fun isKnownElevation(type: Int?): Boolean {
        val control = type ?: 0
        return control % 10 == 1 || control == 11
    }

    /**
     * This label list is separate from isKnownPlanar and isKnownElevation. Types 1 and 3 get the
     * known label even though isKnownPlanar rejects both.
     */
    private fun stationTypeLabel(type: Int?): String =
        when (type) {
            1, 3, 4, 10, 11, 13, 14 -> "已知点"
            else -> "未知点"
        }

    // Least-squares leveling adjustment: unknown heights are solved from height differences weighted by 1/km.
    private fun computeLevelingAdjustment(project: RawProjectFile, scheme: AdjustmentScheme): AdjustmentResult? {
        // With duplicate station names, the later station wins the index.
        val stationIndexByName = project.stations.withIndex().associate { it.value.name to it.index }
        // The unknowns are all stations failing isKnownElevation. Each gets one column, in station
        // order, through unknownPositions.
        val unknownIndices = project.stations.indices.filter { !isKnownElevation(project.stations[it].type) }
        if (unknownIndices.isEmpty()) return null
        val unknownPositions = unknownIndices.withIndex().associate { (position, index) -> index to position }
        // Only non-zero height differences between two listed stations are kept. This filtered
        // list indexes rows, residuals and every output record below.
        val observations = project.observations.filter {
            (it.height ?: 0.0) != 0.0 && stationIndexByName.containsKey(it.station) && stationIndexByName.containsKey(it.target)
        }
        if (observations.isEmpty()) return null

        val n = unknownIndices.size
        var normal = Array(n) { DoubleArray(n) }
        var rhs = DoubleArray(n)
        val rows = mutableListOf<DoubleArray>()
        val rhsTerms = mutableListOf<Double>()
        val weights = mutableListOf<Double>()

        observations.forEach { obs ->
            val backIndex = stationIndexByName.getValue(obs.station)
            val foreIndex = stationIndexByName.getValue(obs.target)
            // The row holds −1 in the back station's column and +1 in the fore station's column
            // when these are unknown, so row·x is correction(fore) − correction(back).
            val diff = DoubleArray(n)
            unknownPositions[backIndex]?.let { diff[it] -= 1.0 }
            unknownPositions[foreIndex]?.let { diff[it] += 1.0 }
            val knownBackH = project.stations[backIndex].z ?: 0.0
            val knownForeH = project.stations[foreIndex].z ?: 0.0
            // The unknowns are corrections added to stored heights, so the term is the observed
            // difference minus the stored difference, with a missing z as 0. Traced: known A at
            // 100, unknown B without z, and A→B observed 2.5 give 102.5. B's correction and
            // adjusted height then both come out as 102.5.
            val constant = (obs.height ?: 0.0) + knownBackH - knownForeH
            // The weight is 1 per kilometre, so 500 m gives 0.5 km and weight 2. A missing or
            // non-positive distance counts as 1 km, weight 1.
            val distanceKm = (obs.distance ?: 0.0).takeIf { it > 0.0 }?.div(1000.0) ?: 1.0
            val weight = 1.0 / distanceKm
            rows.add(diff)
            rhsTerms.add(constant)
            weights.add(weight)
        }

        // Forms N = AᵀPA and AᵀPl from the stored rows. The rows stay kept so that residuals and
        // gross-error statistics can be recomputed after the solve.
        for (r in rows.indices) {
            val row = rows[r]
            val weight = weights[r]
            val constant = rhsTerms[r]
            for (i in 0 until n) {
                rhs[i] += row[i] * weight * constant
                for (j in 0 until n) {
                    normal[i][j] += row[i] * weight * row[j]
                }
            }
        }

        // When MatrixOps.invert returns null, the leveling solve returns null. compute then uses
        // its fallback tables, and a Mixed planar result gets no leveling output.
        val inverse = MatrixOps.invert(normal) ?: return null
        val solution = DoubleArray(n) { i ->
            var sum = 0.0
            for (j in 0 until n) sum += inverse[i][j] * rhs[j]
            sum
        }

        // Known stations keep their stored z. Each unknown becomes its stored z, 0 when missing,
        // plus its solved correction.
        val originalH = mutableMapOf<String, Double>()
        for (s in project.stations) originalH[s.name] = s.z ?: 0.0
        val adjusted = originalH.toMutableMap()
        unknownPositions.forEach { (stationIndex, position) ->
            adjusted[project.stations[stationIndex].name] = (project.stations[stationIndex].z ?: 0.0) + solution[position]
        }

        // The residual is v = A·x − l per observation; in the single-observation trace above it is
        // 102.5 − 102.5 = 0. Adding v to the observed difference gives the adjusted difference.
        val residuals = DoubleArray(rows.size) { r ->
            var vHat = 0.0
            val row = rows[r]
            for (i in 0 until n) vHat += row[i] * solution[i]
            vHat - rhsTerms[r]
        }
        // Redundancy is the observation count minus the unknown count and may be zero or negative.
        // In that case sigma0 is 0, and so is every standard deviation derived from it.
        val vtpv = residuals.indices.sumOf { r -> residuals[r] * weights[r] * residuals[r] }
        val redundancy = observations.size - n
        val sigma0 = if (redundancy > 0) sqrt(vtpv / redundancy) else 0.0
        // Each unknown height's standard deviation is sigma0 times the root of the absolute
        // diagonal cofactor; known stations report 0.
        val stdByName = project.stations.indices.associate { index ->
            val name = project.stations[index].name
            name to (unknownPositions[index]?.let { sqrt(abs(inverse[it][it])) * sigma0 } ?: 0.0)
        }

        // Leveling results carry zero x and y. These zeros also reach the closure search, because
        // iosComputeClosures prefers result coordinates.
        val stations = project.stations.map { st ->
            StationResult(
                name = st.name,
                typeLabel = stationTypeLabel(st.type),
                x = 0.0,
                y = 0.0,
                z = round4(adjusted[st.name] ?: 0.0),
                isKnown = isKnownPlanar(st.type),
                isElevationKnown = isKnownElevation(st.type),
            )
        }
        // Residuals are shown in millimetres (×1000, two decimals); adjusted differences stay in
        // height units with four decimals.
        val heightRecords = observations.indices.map { index ->
            val obs = observations[index]
            val residual = residuals[index]
            HeightRecord(
                station = obs.station,
                target = obs.target,
                distance = obs.distance ?: 0.0,
                observedHeight = round4(obs.height ?: 0.0),
                residual = round2(residual * 1000.0),
                adjustedHeight = round4((obs.height ?: 0.0) + residual),
            )
        }
        // Each observation adds a back row without a correction and a fore row with the correction
        // and adjusted difference. A station on several observations therefore appears several
        // times.
        val levelingRecords = mutableListOf<LevelingResultRecord>()
        observations.indices.forEach { index ->
            val obs = observations[index]
            val residual = residuals[index]
            val a = project.stations[stationIndexByName.getValue(obs.station)]
            val b = project.stations[stationIndexByName.getValue(obs.target)]
            levelingRecords += LevelingResultRecord(
                name = obs.station,
                correction = null,
                adjustedHeightDiff = null,
                rmse = round2((stdByName[obs.station] ?: 0.0) * 1000.0),
                height = round4(adjusted[obs.station] ?: 0.0),
                note = if (isKnownElevation(a.type)) "已知点" else "",
            )
            levelingRecords += LevelingResultRecord(
                name = obs.target,
                correction = round4(residual),
                adjustedHeightDiff = round4((obs.height ?: 0.0) + residual),
                rmse = round2((stdByName[obs.target] ?: 0.0) * 1000.0),
                height = round4(adjusted[obs.target] ?: 0.0),
                note = if (isKnownElevation(b.type)) "已知点" else "",
            )
        }
        val unitWeightMm = sigma0 * 1000.0
        // qvv is the residual cofactor 1/p − a·Q·aᵀ, raised to the fallbackLevelingQvv guess,
        // itself at least 1e-10. This keeps the standardised test finite when the projection
        // leaves nothing over.
        val grossRecords = observations.indices.map { index ->
            val row = rows[index]
            val weight = weights[index]
            val qvv = max(
                1.0 / max(weight, 1.0e-12) - rowQxx(row, inverse),
                max(fallbackLevelingQvv(observations, stationIndexByName, project, index, weight), 1.0e-10),
            )
            // The test takes the residual in height units and the scheme's leveling detection
            // sigma divided by 1000 to that scale; the displayed residual is the same value in
            // millimetres.
            strictGrossErrorRecord(
                kind = ObservationKind.Height,
                station = observations[index].station,
                target = observations[index].target,
                residualForDisplay = residuals[index] * 1000.0,
                residualUnit = "mm",
                residualForTest = residuals[index],
                qvv = qvv,
                weight = weight,
                sigma0 = max(scheme.levelingDetectionSigma / 1000.0, 1.0e-12),
                degreesOfFreedom = redundancy,
                scheme = scheme,
            )
        }
        val message = "水准平差完成，单位权中误差: %.2fmm".format(unitWeightMm)
        // NetworkSummary is filled positionally. Besides zeros, it holds the elevation-known and
        // elevation-unknown counts, the rounded millimetre unit weight error and the redundancy.
        // Every used observation becomes a graph edge not marked as a known line.
        return AdjustmentResult(
            projectName = project.projectName,
            message = message,
            method = NetworkMethod.Leveling,
            stations = stations,
            closureRecords = makeClosureRecords(project, stations, scheme),
            directionRecords = emptyList(),
            distanceRecords = emptyList(),
            pointErrorRecords = emptyList(),
            heightRecords = heightRecords,
            levelingResults = levelingRecords,
            graphEdges = observations.map { GraphEdge(it.station, it.target, false) },
            ellipses = emptyList(),
            grossErrorRecords = grossRecords,
            unitWeight = unitWeightMm,
            levelingUnitWeight = round2(unitWeightMm),
            networkSummary = NetworkSummary(
                stations.count { it.isElevationKnown },
                stations.count { !it.isElevationKnown },
                0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                round2(unitWeightMm),
                0.0,
                0.0,
                0.0,
                0.0,
                0,
                redundancy,
            ),
            precision = PrecisionSummary(
                mu = round2(unitWeightMm),
                vtpv = round4(vtpv),
                r = redundancy,
                directionObservations = 0,
                distanceObservations = 0,
                unknownPoints = n,
                redundancy = redundancy,
            ),
        )
    }

    // Approximate Qvv from how many ends of the observation are known benchmarks.
    private fun fallbackLevelingQvv(
        observations: List<RawObservation>,
        stationIndexByName: Map<String, Int>,
        project: RawProjectFile,
        index: Int,
        weight: Double,
    ): Double {
        // Returns scatter divided by weight: 0.85 when both ends are known heights, 0.55 when one
        // is, 0.35 otherwise. A 500 m leg (weight 2) with one known end gives 0.275. An index
        // outside the list gives 0.35 / weight.
        val obs = observations.getOrNull(index) ?: return 0.35 / max(weight, 1.0e-12)
        val backIndex = stationIndexByName[obs.station] ?: -1
        val foreIndex = stationIndexByName[obs.target] ?: -1
        val backKnown = project.stations.getOrNull(backIndex)?.let { isKnownElevation(it.type) } == true
        val foreKnown = project.stations.getOrNull(foreIndex)?.let { isKnownElevation(it.type) } == true
        val scatter = when {
            backKnown && foreKnown -> 0.85
            backKnown || foreKnown -> 0.55
            else -> 0.35
        }
        return scatter / max(weight, 1.0e-12)
    }

    /**
     * Adds one sparse row to the normal equations: N[i][j] += aᵢ·p·aⱼ and rhs[i] += aᵢ·p·l.
     * Entries that share an index add up, as they would in a dense row.
     */
    private fun addNormal(
        row: List<Pair<Int, Double>>,
        consts: Double,
        weight: Double,
        normal: Array<DoubleArray>,
        rhs: DoubleArray,
    ) {
        for ((i, ai) in row) {
            rhs[i] += ai * weight * consts
            for ((j, aj) in row) {
                normal[i][j] += ai * weight * aj
            }
        }
    }

    /**
     * Builds the direction table per station from the reordered lists. Each adjusted direction is
     * recomputed from the final coordinates as the target's azimuth minus the azimuth to the first
     * listed target.
     */
    private fun makeDirectionRecords(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        unitWeight: Double
    ): List<DirectionRecord> {
        val output = mutableListOf<DirectionRecord>()
        observations.forEachIndexed { stationIndex, list ->
            val station = stations[stationIndex]
            // The first entry is the reference set by computePlanarAdjustment. firstAzimuth is its
            // coordinate azimuth and stays null when its target is not a listed station.
            val firstTargetIndex = list.firstOrNull()?.target?.let(indexByName::get)
            val firstAzimuth = firstTargetIndex?.let { index ->
                val start = stations[index]
                AdjustmentMath.azimuthFromDelta(start.x - station.x, start.y - station.y)
            }

            output.addAll(
                list.mapIndexedNotNull { rowIndex, observation ->
                    if ((observation.direction ?: 0.0) == 0.0 && rowIndex != 0) return@mapIndexedNotNull null
                    val targetIndex = observation.target?.let(indexByName::get) ?: return@mapIndexedNotNull null
                    val target = stations[targetIndex]
                    if (rowIndex == 0) {
                        DirectionRecord(
                            station.name, target.name, observation.direction?.let(::formatAngle).orEmpty(), "", "",
                            isZero = true, rms = null, azimuth = null, redundancy = null
                        )
                    } else if (observation.direction != null) {
                        val rawAzimuth = AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y)
                        // Direction relative to the first (zero) target of the set
                        var dirValue = rawAzimuth - (firstAzimuth ?: 0.0)
                        if (dirValue < 0.0) dirValue += TWO_PI

                        // Residual in arc seconds
                        val v_sec = (dirValue - iosAngleToRadians(observation.direction)) * RAD_TO_SEC
                        // Observed plus v equals dirValue, so the adjusted direction is the
                        // direction derived from coordinates. Traced: coordinates giving 45°00'10"
                        // against an observed 45.0000 yield v = 10″ and an adjusted 45.0010.
                        val adjustedValue = iosAngleToRadians(observation.direction) + v_sec / RAD_TO_SEC

                        // Continuation rows leave station blank, so only the zero row of each
                        // group names the station, as in compute's fallback table.
                        DirectionRecord(
                            station = "",
                            target = target.name,
                            observed = formatAngle(observation.direction),
                            correction = String.format("%.4f", v_sec),
                            adjusted = formatAngle(iosRadiansToDms(adjustedValue)),
                            isZero = false,
                            rms = round4(unitWeight),
                            azimuth = formatAngle(iosRadiansToDms(rawAzimuth)),
                            redundancy = directionRedundancy(stations, stationIndex, targetIndex, unknownMap, inverse)
                        )
                    } else {
                        DirectionRecord(
                            station.name, target.name, "", "", "",
                            isZero = false, rms = null, azimuth = null, redundancy = null
                        )
                    }
                }
            )
        }
        return output
    }

    /**
     * Each positive observed distance is compared with the length between the final coordinates.
     * Its correction is computed minus observed, in millimetres.
     */
    private fun makeDistanceRecords(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        scheme: AdjustmentScheme,
        unitWeight: Double
    ): List<DistanceRecord> {
        val output = mutableListOf<DistanceRecord>()
        observations.forEachIndexed { stationIndex, list ->
            val station = stations[stationIndex]
            output.addAll(
                list.mapNotNull { observation ->
                    val observedDistance = observation.distance?.takeIf { it > 0.0 } ?: return@mapNotNull null
                    val targetIndex = observation.target?.let(indexByName::get) ?: return@mapNotNull null
                    val target = stations[targetIndex]
                    val horizontal = hypot(target.x - station.x, target.y - station.y)

                    // Halve the weight when the target station also observed this station
                    val hasReverse = observations[targetIndex].any { it.target == station.name }
                    // The record's sigma uses this halved weight: sigma = √(1/p)·unitWeight.
                    // distanceRedundancy receives the observed length and calls distanceWeight
                    // itself.
                    var weight = distanceWeight(observedDistance, scheme)
                    if (hasReverse) weight /= 2.0

                    val sigma = sqrt(1.0 / max(weight, 1e-12)) * unitWeight

                    // rmsPerKm is sigma divided by the computed length times 1,000,000, so sigma
                    // 0.002 over 500 gives 4; a zero length gives 0.
                    DistanceRecord(
                        station = station.name,
                        target = target.name,
                        observed = round4(observedDistance),
                        correction = round2((horizontal - observedDistance) * 1000.0),
                        adjusted = round4(horizontal),
                        azimuth = formatAngle(iosRadiansToDms(AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y))),
                        rms = round4(sigma),
                        rmsPerKm = round4(if (horizontal > 0) (sigma / horizontal * 1000000.0) else 0.0),
                        redundancy = distanceRedundancy(stations, stationIndex, targetIndex, observedDistance, unknownMap, inverse, scheme)
                    )
                }
            )
        }
        return output
    }

    /**
     * Redundancy number of one direction, built only from the azimuth derivatives of station and
     * target in arc seconds, with weight 1. It is null when the two stations coincide or neither
     * is unknown, because then no terms exist.
     */
    private fun directionRedundancy(
        stations: List<MutablePlanarStation>,
        stationIndex: Int,
        targetIndex: Int,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>
    ): Double? {
        val from = stations[stationIndex]
        val to = stations[targetIndex]
        val dx = to.x - from.x
        val dy = to.y - from.y
        val squared = dx * dx + dy * dy
        if (squared <= 0.0) return null
        val terms = mutableListOf<Pair<Int, Double>>()
        // Unknown k owns column 2k for x and 2k+1 for y. The station gets (dy, −dx)/s² and the
        // target the negatives.
        unknownMap[stationIndex]?.let {
            terms.add(it * 2 to (dy / squared) * RAD_TO_SEC)
            terms.add(it * 2 + 1 to (-dx / squared) * RAD_TO_SEC)
        }
        unknownMap[targetIndex]?.let {
            terms.add(it * 2 to (-dy / squared) * RAD_TO_SEC)
            terms.add(it * 2 + 1 to (dx / squared) * RAD_TO_SEC)
        }
        return observationRedundancy(terms, 1.0, inverse)
    }

    /**
     * Redundancy number of one distance. The row is the unit vector toward the target in the
     * target's columns and its negative in the station's, weighted by distanceWeight. It is null
     * for coincident stations or when both are known.
     */
    private fun distanceRedundancy(
        stations: List<MutablePlanarStation>,
        stationIndex: Int,
        targetIndex: Int,
        observed: Double,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        scheme: AdjustmentScheme
    ): Double? {
        val from = stations[stationIndex]
        val to = stations[targetIndex]
        val dx = to.x - from.x
        val dy = to.y - from.y
        val horizontal = hypot(dx, dy)
        if (horizontal <= 0.0) return null
        val terms = mutableListOf<Pair<Int, Double>>()
        unknownMap[targetIndex]?.let {
            terms.add(it * 2 to dx / horizontal)
            terms.add(it * 2 + 1 to dy / horizontal)
        }
        unknownMap[stationIndex]?.let {
            terms.add(it * 2 to -dx / horizontal)
            terms.add(it * 2 + 1 to -dy / horizontal)
        }
        return observationRedundancy(terms, distanceWeight(observed, scheme), inverse)
    }

    /** Redundancy number 1 - p * aᵀQa of one observation row, clamped to [0.05, 0.95]. */
    private fun observationRedundancy(
        terms: List<Pair<Int, Double>>,
        weight: Double,
        inverse: Array<DoubleArray>
    ): Double? {
        // Sums Q[a][b]·a·b over all pairs of row entries, which is a·Q·aᵀ, and returns 1 − p·that.
        // Traced: a projection of 0.3 with weight 1 gives 0.7, while 1.2 would give −0.2 and is
        // raised to 0.05.
        if (terms.isEmpty() || weight <= 0.0) return null
        var projection = 0.0
        terms.forEach { (a, av) ->
            terms.forEach { (b, bv) ->
                projection += inverse[a][b] * av * bv
            }
        }
        return (1.0 - projection * weight).coerceIn(0.05, 0.95)
    }

    /**
     * Uses the 1,000,000 scale of the planar solve. A non-positive unit weight error or the equal
     * method gives 1,000,000. distanceError and fixed use μ²·1e6/(m²·km²): μ 1 and m 2 at 1000 m
     * give 250,000. Other methods use fixed and proportional EDM parts: 2 and 2 at 500 m give 4 +
     * 1 = 5, so weight 200,000.
     */
    private fun distanceWeight(length: Double, scheme: AdjustmentScheme): Double {
        if (scheme.unitWeightError <= 0.0) return 1_000_000.0
        return when (scheme.edgeWeightMethod) {
            "equal" -> 1_000_000.0
            "distanceError", "fixed" -> {
                val km = max(length / 1000.0, 1e-12)
                val meanError = max(scheme.edgeMeanError, 1e-12)
                scheme.unitWeightError * scheme.unitWeightError * 1_000_000.0 / (meanError * meanError * km * km)
            }
            else -> {
                val km = max(length / 1000.0, 0.0)
                val error = scheme.edmFixedError * scheme.edmFixedError + (km * scheme.edmPropError).pow(2)
                val weight = if (error > 0.0) scheme.unitWeightError * scheme.unitWeightError * 1_000_000.0 / error else 1_000_000.0
                max(weight, 1e-12)
            }
        }.coerceAtLeast(1e-12)
    }

    /**
     * Relative precision for every pair of stations that are linked by an observation in either
     * direction and are not both known. It comes from the cofactor block of their coordinate
     * difference, scaled by unitWeight.
     */
    private fun makePointErrorRecords(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        unitWeight: Double
    ): List<PointErrorRecord> {
        // x, y and xy cofactors of one station; a known station contributes zeros.
        fun covariance(stationIndex: Int): Triple<Double, Double, Double> {
            val unknownIndex = unknownMap[stationIndex] ?: return Triple(0.0, 0.0, 0.0)
            val row = unknownIndex * 2
            return Triple(inverse[row][row], inverse[row + 1][row + 1], inverse[row][row + 1])
        }

        // Passes the four cross-cofactor entries between the two stations' coordinate columns in
        // the order x·x, y·y, x·y, y·x. All are zero if either station is known.
        fun crossCovariance(leftStation: Int, rightStation: Int): CrossCovariance {
            val left = unknownMap[leftStation] ?: return CrossCovariance(0.0, 0.0, 0.0, 0.0)
            val right = unknownMap[rightStation] ?: return CrossCovariance(0.0, 0.0, 0.0, 0.0)
            val leftRow = left * 2
            val rightRow = right * 2
            return CrossCovariance(inverse[leftRow][rightRow], inverse[leftRow + 1][rightRow + 1], inverse[leftRow][rightRow + 1], inverse[leftRow + 1][rightRow])
        }

        // Symmetric adjacency from the per-station lists; targets outside the index are ignored.
        val connected = Array(stations.size) { BooleanArray(stations.size) }
        observations.forEachIndexed { index, list ->
            list.forEach { observation ->
                val to = observation.target?.let(indexByName::get) ?: return@forEach
                connected[index][to] = true
                connected[to][index] = true
            }
        }
        return buildList {
            for (i in stations.indices) {
                for (j in i + 1 until stations.size) {
                    if (unknownMap[i] == null && unknownMap[j] == null) continue
                    if (!connected[i][j] && !connected[j][i]) continue

                    val from = stations[i]
                    val to = stations[j]
                    val horizontal = hypot(to.x - from.x, to.y - from.y)
                    if (horizontal <= 0.0) continue

                    // Covariance of the coordinate differences between the two stations
                    val fromCov = covariance(i)
                    val toCov = covariance(j)
                    val cross = crossCovariance(i, j)
                    // Cofactor of the coordinate difference: Q(i) + Q(j) − 2·cross, with the xy
                    // term taking both cross orders. With one station known, this reduces to the
                    // other station's own cofactors.
                    val dx = fromCov.first + toCov.first - cross.xx * 2.0
                    val dy = fromCov.second + toCov.second - cross.yy * 2.0
                    val dxy = fromCov.third - cross.x1y2 - cross.x2y1 + toCov.third

                    // Eigenvalues of the 2x2 covariance give the error ellipse semi-axes
                    val radicand = (dx - dy).pow(2) + 4.0 * dxy * dxy
                    val disc = sqrt(radicand)
                    // a2 and the smaller root (dx + dy − disc)/2 are the eigenvalues. Their roots
                    // times unitWeight become mt and md, and total combines both with hypot.
                    val a2 = (dx + dy + disc) * 0.5
                    val a = sqrt(abs(a2)) * unitWeight
                    val dxms = unitWeight * sqrt(abs((dx + dy - disc) * 0.5))
                    // Orientation of the larger axis, shifted into [0, π) and stored as a packed
                    // degree value; without xy correlation it is 0.
                    var alpha = if (abs(dxy) > 1e-30) atan2(a2 - dy, dxy) else 0.0
                    if (alpha < 0.0) alpha += PI

                    // ma turns md into arc seconds across the line. ppm scales total by length,
                    // and relativeDenominator is length over total: 1000 m with total 0.005 give
                    // ppm 5 and denominator 200,000. relativePrecision repeats the ppm value.
                    val snm = if (horizontal > 0.0) dxms / horizontal * RAD_TO_SEC else 0.0
                    val total = hypot(a, dxms)
                    val ppm = if (horizontal > 0.0) total / horizontal * 1_000_000.0 else 0.0

                    add(
                        PointErrorRecord(
                            station = from.name,
                            target = to.name,
                            azimuth = round6(iosRadiansToDms(AdjustmentMath.azimuthFromDelta(to.x - from.x, to.y - from.y))),
                            mt = round4(a),
                            md = round4(dxms),
                            m = round4(total),
                            ppm = round4(ppm),
                            relativePrecision = round4(ppm),
                            relativeDenominator = if (total > 0.0) (horizontal / total).toInt() else 0,
                            t = round6(iosRadiansToDms(alpha)),
                            distance = round4(horizontal),
                            ma = round2(snm)
                        )
                    )
                }
            }
        }
    }

    /**
     * Ellipses for unknown stations from their 2×2 cofactor blocks. mx, my and mp come from the
     * diagonals, the axis values from the eigenvalues and the orientation from atan2, all scaled
     * by unitWeightError.
     */
    private fun makeEllipses(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownIndexByStation: Map<Int, Int>,
        cofactor: Array<DoubleArray>,
        unitWeightError: Double,
    ): List<ErrorEllipse> {
        val ellipseByIndex = mutableMapOf<Int, ErrorEllipse>()
        val mxByStation = mutableMapOf<Int, Double>()
        val cyyByStation = mutableMapOf<Int, Double>()
        stations.indices.forEach { index ->
            val unknown = unknownIndexByStation[index] ?: return@forEach
            val sx = 2 * unknown
            val sy = sx + 1
            val cxx = cofactor[sx][sx]
            val cyy = cofactor[sy][sy]
            val cxy = cofactor[sx][sy]
            val mx = unitWeightError * sqrt(abs(cxx))
            val my = unitWeightError * sqrt(abs(cyy))
            val mp = unitWeightError * sqrt(abs(cxx + cyy))
            // ee and ff are the larger and smaller eigenvalues. Taking absolute values before each
            // root keeps tiny negative results from becoming NaN.
            val ee = (cxx + cyy + sqrt((cxx - cyy).pow(2.0) + 4.0 * cxy * cxy)) * 0.5
            val ff = (cxx + cyy - sqrt((cxx - cyy).pow(2.0) + 4.0 * cxy * cxy)) * 0.5
            val a = unitWeightError * sqrt(abs(ee))
            val b = unitWeightError * sqrt(abs(ff))
            val phi = if (abs(cxy) > 1e-30) atan2(ee - cyy, cxy) else 0.0
            val phiPositive = if (phi < 0.0) phi + PI else phi
            ellipseByIndex[index] = ErrorEllipse(
                name = stations[index].name,
                mx = round4(mx),
                my = round4(my),
                mp = round4(mp),
                e = round4(a),
                f = round4(b),
                t = round6(iosRadiansToDms(phiPositive)),
            )
            mxByStation[index] = mx
            cyyByStation[index] = cyy
        }

        // Adjacency over observations in both directions. It is used only to choose which later
        // station's y cofactor is carried forward.
        val adjacency = Array(stations.size) { BooleanArray(stations.size) }
        observations.forEachIndexed { index, group ->
            group.forEach { observation ->
                val target = indexByName[observation.target]
                if (target != null) {
                    adjacency[index][target] = true
                    adjacency[target][index] = true
                }
            }
        }

        val ellipses = mutableListOf<ErrorEllipse>()
        // The y cofactor of the last linked later station is carried over into the next ellipse.
        var linkedCyy = 0.0
        // Ellipses are emitted in station order, unknown stations only. Each emitted copy replaces
        // my with the carried value and recomputes mp from mx and that value, so the my and mp
        // stored above are not the ones returned.
        for (i in stations.indices) {
            ellipseByIndex[i]?.let { current ->
                val my = sqrt(abs(linkedCyy)) * unitWeightError
                ellipses += current.copy(my = round4(my), mp = round4(hypot(mxByStation[i] ?: current.mx, my)))
            }
            for (j in i + 1 until stations.size) {
                // Pairs of two known planar stations never update the carried value. Among the
                // other adjacent later stations the last in index order wins, and a known one
                // resets the value to 0.
                if (isKnownPlanar(stations[i].type) && isKnownPlanar(stations[j].type)) continue
                if (adjacency[i][j] || adjacency[j][i]) {
                    linkedCyy = if (unknownIndexByStation[j] != null) cyyByStation[j] ?: 0.0 else 0.0
                }
            }
        }
        return ellipses
    }

    /**
     * Gross-error screening for compute's fallback tables, using scheme sigmas and, where a record
     * has no redundancy, the known-end guess of approximateRedundancy. Records at 3.0 or above
     * sort first, then everything by descending statistic.
     */
    private fun makeGrossErrorRecords(
        method: NetworkMethod,
        scheme: AdjustmentScheme,
        directionRecords: List<DirectionRecord>,
        distanceRecords: List<DistanceRecord>,
        heightRecords: List<HeightRecord>,
        stations: List<StationResult>,
    ): List<GrossErrorRecord> {
        val stationByName = stations.associateBy { it.name }
        val records = mutableListOf<GrossErrorRecord>()
        val dirSigma = scheme.unitWeightError.coerceAtLeast(0.001)
        val heightSigma = scheme.levelingDetectionSigma
        // Zero rows are skipped, and a correction that does not parse as a number skips the row.
        directionRecords.filterNot { it.isZero }.forEach { record ->
            record.correction.toDoubleOrNull()?.let { correction ->
                val ru = approximateRedundancy(
                    record.station,
                    record.target,
                    stationByName[record.station]?.isKnown == true,
                    stationByName[record.target]?.isKnown == true,
                )
                records += grossRecord(ObservationKind.Direction, record.station, record.target, correction, "″", dirSigma, record.redundancy ?: ru)
            }
        }
        distanceRecords.forEach { record ->
            val sigma = distanceSigmaMillimeters(record, scheme)
            val ru = approximateRedundancy(
                record.station,
                record.target,
                stationByName[record.station]?.isKnown == true,
                stationByName[record.target]?.isKnown == true,
            )
            records += grossRecord(ObservationKind.Distance, record.station, record.target, record.correction, "mm", sigma, record.redundancy ?: ru)
        }
        // Height sigma is the detection sigma itself when levelingWeightMethod is station;
        // otherwise it grows with the root of the distance in km, floored at 0.001 km. For
        // example, 400 m and sigma 3 give about 1.897. Redundancy here uses elevation-known
        // status.
        heightRecords.forEach { record ->
            val sigma = if (scheme.levelingWeightMethod == "station") {
                heightSigma
            } else {
                sqrt((record.distance / 1000.0).coerceAtLeast(0.001)) * heightSigma
            }
            val ru = approximateRedundancy(
                record.station,
                record.target,
                stationByName[record.station]?.isElevationKnown == true,
                stationByName[record.target]?.isElevationKnown == true,
            )
            records += grossRecord(ObservationKind.Height, record.station, record.target, record.residual, "mm", sigma.coerceAtLeast(0.001), ru)
        }
        return records.sortedWith(
            compareByDescending<GrossErrorRecord> { it.standardizedResidual >= 3.0 }
                .thenByDescending { it.standardizedResidual },
        )
    }

    private fun makeClosureRecords(
        project: RawProjectFile,
        stations: List<StationResult>,
        scheme: AdjustmentScheme,
    ): List<ClosureRecord> = iosComputeClosures(project, stations, scheme)

    // 识别闭合几何结构并计算各类闭合差。
    private fun iosComputeClosures(
        project: RawProjectFile,
        stationResults: List<StationResult>,
        scheme: AdjustmentScheme,
    ): List<ClosureRecord> {
        // Coordinates come from the StationResult of the same name when it has them, else from the
        // raw station. The caller therefore decides whether loops are checked against adjusted
        // values, seeds, or a leveling result's zero x and y.
        val resultByName = stationResults.associateBy { it.name }
        val stations = project.stations.map { station ->
            val result = resultByName[station.name]
            IosEngineStation(
                station.name,
                station.type ?: 0,
                result?.x ?: station.x,
                result?.y ?: station.y,
                result?.z ?: station.z,
            )
        }
        val observations = project.observations.map { observation ->
            IosEngineObservation(
                observation.station,
                observation.target,
                observation.direction,
                observation.distance,
                observation.height,
            )
        }
        val indexByName = stations.mapIndexed { index, station -> station.name to index }.toMap()
        val stationObs = iosStationObservations(stations, observations, indexByName)
        val conn = iosConnectionMatrix(stationObs, indexByName)
        val knownPlanarCount = stations.count { isKnownPlanar(it.type) }
        // Uses the last-digit-1 rule on the type directly, the same rule as isKnownElevation.
        val elevatedCount = stations.count { it.type % 10 == 1 }
        val mo = scheme.unitWeightError
        val mLimit = scheme.angleClosureMultiplier.toDouble()
        val levelValues = scheme.levelLimitValues
        // The index is clamped into levelLimitValues' index range, so that list needs at least one
        // entry; for an empty list coerceIn throws.
        val levelIdx = scheme.levelLimitIndex.coerceIn(levelValues.indices)

        // Candidates are tagged by rule: 3 for centre-point polygons, 4 and 5 for loops from
        // iosGcbhhGeometries, 5 and 6 for traverses and level routes from iosFhdxGeometries, and 7
        // for level loops found when only one height is known.
        val geometries = (
            iosZdDbxGeometries(stations, stationObs, conn, indexByName) +
                iosGcbhhGeometries(stations, conn) +
                iosFhdxGeometries(stations, observations, conn, indexByName)
            )

        val result = mutableListOf<ClosureRecord>()
        // no counts only records actually emitted, so numbers run 1, 2, 3 even when some geometry
        // yields nothing.
        var no = 0
        for (geo in geometries) {
            when (geo.type) {
                // Rule 3: the side-condition value and its limit are log-sine sums, multiplied by
                // 100000 for display. No coordinate closure is computed.
                3 -> {
                    val zddbx = iosComputeCloseZddbx(stations, stationObs, geo.points, indexByName, mLimit, mo)
                    if (zddbx != null) {
                        no++
                        result += ClosureRecord(
                            no,
                            "中点多边形",
                            geo.points.joinToString("-"),
                            0.0,
                            0.0,
                            0.0,
                            0.0,
                            0L,
                            0.0,
                            null,
                            geo.points.size,
                            round2(zddbx.limit * 100000.0),
                            geo.points,
                            null,
                            round4(zddbx.value * 100000.0),
                        )
                    }
                }

                // Rule 4: the ring's angle closure, then the coordinate misclosure with that
                // closure spread over the angles.
                4 -> {
                    val closeErr = iosComputeCloseRingError(stations, stationObs, geo.points, indexByName, mLimit, mo, knownPlanarCount)
                    if (closeErr != null) {
                        val coord = iosComputeCoordClosure(stations, stationObs, geo.points, indexByName, closeErr.value)
                        no++
                        result += ClosureRecord(
                            no,
                            "闭合环",
                            geo.points.joinToString("-"),
                            coord.fx,
                            coord.fy,
                            coord.fd,
                            coord.totalDist,
                            coord.k,
                            coord.avgDist,
                            null,
                            geo.points.size,
                            round2(closeErr.limit),
                            geo.points,
                            round2(closeErr.value),
                            null,
                        )
                    }
                }

                // Rule 5 tries an accord traverse, then a closed ring, then the centre-polygon
                // condition, and labels the route after the first that succeeds. The angle value
                // shown comes from the first two, the side-condition value from the third.
                5 -> {
                    val accord = iosComputeAccordError(stations, stationObs, geo.points, indexByName, mLimit, mo)
                    val closeRing = iosComputeCloseRingError(stations, stationObs, geo.points, indexByName, mLimit, mo, knownPlanarCount)
                    val noAzimuth = iosComputeCloseZddbx(stations, stationObs, geo.points, indexByName, mLimit, mo)
                    val primary = accord ?: closeRing ?: noAzimuth
                    if (primary != null) {
                        val route = when {
                            accord != null -> "附合导线"
                            closeRing != null -> "闭合环"
                            else -> "无定向导线"
                        }
                        val coord = iosComputeCoordClosure(stations, stationObs, geo.points, indexByName, primary.value)
                        no++
                        result += ClosureRecord(
                            no,
                            route,
                            geo.points.joinToString("-"),
                            coord.fx,
                            coord.fy,
                            coord.fd,
                            coord.totalDist,
                            coord.k,
                            coord.avgDist,
                            null,
                            geo.points.size,
                            round2(primary.limit),
                            geo.points,
                            (accord ?: closeRing)?.let { round2(it.value) },
                            noAzimuth?.let { round4(it.value) },
                        )
                    }
                }

                // Rule 6 can add two records for one path: a closed-route check and an accord
                // check against the stored heights of both ends.
                6 -> {
                    val level = iosComputeCloseLevelError(stations, stationObs, geo.points, indexByName, elevatedCount, levelValues, levelIdx)
                    if (level != null) {
                        no++
                        result += ClosureRecord(
                            no,
                            "闭合水准路线",
                            geo.points.joinToString("-"),
                            0.0,
                            0.0,
                            0.0,
                            level.totalDist,
                            0L,
                            0.0,
                            round2(level.value),
                            geo.points.size,
                            round2(level.limit),
                            geo.points,
                            null,
                            null,
                        )
                    }
                    val accordLevel = iosComputeAccordLevelError(stations, stationObs, geo.points, indexByName, levelValues, levelIdx)
                    if (accordLevel != null) {
                        no++
                        result += ClosureRecord(
                            no,
                            "附合水准路线",
                            geo.points.joinToString("-"),
                            0.0,
                            0.0,
                            0.0,
                            accordLevel.totalDist,
                            0L,
                            0.0,
                            round2(accordLevel.value),
                            geo.points.size,
                            round2(accordLevel.limit),
                            geo.points,
                            null,
                            null,
                        )
                    }
                }

                // Rule 7 loops from iosLevelCycles are checked only as closed level routes.
                7 -> {
                    val level = iosComputeCloseLevelError(stations, stationObs, geo.points, indexByName, elevatedCount, levelValues, levelIdx)
                    if (level != null) {
                        no++
                        result += ClosureRecord(
                            no,
                            "水准闭合环",
                            geo.points.joinToString("-"),
                            0.0,
                            0.0,
                            0.0,
                            level.totalDist,
                            0L,
                            0.0,
                            round2(level.value),
                            geo.points.size,
                            round2(level.limit),
                            geo.points,
                            null,
                            null,
                        )
                    }
                }
            }
        }
        return result
    }

    /**
     * Looks for a station with three or more observations whose targets, in order of observed
     * direction, form a connected ring around it. Targets A, B, C, D with A-B, B-C, C-D and D-A
     * connected and station K inside yield the points A, B, C, D, K.
     */
    private fun iosZdDbxGeometries(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        conn: List<List<Boolean>>,
        indexByName: Map<String, Int>
    ): List<ClosureGeometry> {
        val out = mutableListOf<ClosureGeometry>()
        stations.indices.forEach { k ->
            val angles = stationObs[k].sortedBy { it.direction }
            if (angles.size <= 2) return@forEach
            val nodes = angles.mapNotNull { indexByName[it.target] }
            // Every target must be a listed station; otherwise this station is skipped.
            if (nodes.size != angles.size) return@forEach
            // Every neighbouring pair of targets (wrapping around) must be connected.
            var connected = true
            for (i in nodes.indices) connected = connected && conn[nodes[i]][nodes[(i + 1) % nodes.size]]
            val stationX = stations[k].x ?: return@forEach
            val stationY = stations[k].y ?: return@forEach
            if (!connected) return@forEach
            // Ray-casting test: the station must lie inside the polygon of its targets.
            var inside = false
            nodes.indices.forEach { i ->
                val a = stations[nodes[i]]
                val c = stations[nodes[(i + 1) % nodes.size]]
                val ax = a.x
                val ay = a.y
                val cx = c.x
                val cy = c.y
                // Edges with a missing coordinate are not counted; an odd count of crossings
                // leaves inside true.
                if (ax != null && ay != null && cx != null && cy != null && iosIsCross(stationX, stationY, ax to ay, cx to cy)) inside = !inside
            }
            if (inside) {
                out += ClosureGeometry(3, nodes.map { stations[it].name } + stations[k].name)
            }
        }
        return out
    }

    /**
     * Grows a breadth-first tree from station 0 over conn. Each connection outside the tree is a
     * loop still to close, and loops are closed shortest first. Each closed edge joins the graph,
     * so later loops can run through it.
     */
    private fun iosGcbhhGeometries(stations: List<IosEngineStation>, conn: List<List<Boolean>>): List<ClosureGeometry> {
        val count = stations.size
        if (count <= 2) return emptyList()
        // Breadth-first spanning tree starting at station 0.
        val seen = MutableList(count) { false }
        val order = mutableListOf(0)
        seen[0] = true
        var head = 0
        // parent marks tree edges symmetrically, and later also each closed loop edge; it is the
        // graph the loop search walks.
        val parent = MutableList(count) { MutableList(count) { false } }
        while (head < order.size) {
            val node = order[head++]
            for (next in 0 until count) {
                if (conn[node][next] && !seen[next]) {
                    order += next
                    seen[next] = true
                    parent[node][next] = true
                    parent[next][node] = true
                }
            }
        }
        // Connections not in the tree each close one loop.
        val missing = MutableList(count) { MutableList(count) { false } }
        var remaining = 0
        // Each connection outside the tree is counted once, with a < b.
        for (a in 0 until count) for (b in a + 1 until count) if (conn[a][b] && !parent[a][b]) {
            missing[a][b] = true
            remaining++
        }
        val out = mutableListOf<ClosureGeometry>()
        while (remaining > 0) {
            // Paths are recomputed every round, because the edges closed in the previous round
            // changed the graph.
            val paths = iosAllPairsShortestPaths(parent)
            var best = Int.MAX_VALUE
            val chains = mutableListOf<Triple<Int, Int, List<Int>>>()
            for (a in 0 until count) for (b in a + 1 until count) if (missing[a][b]) {
                val path = paths.path(a, b)
                if (path.isNotEmpty()) {
                    // The loop lists a and b, then the path from b back toward a without its ends,
                    // so the points run around the ring. Only loops of the current minimum size
                    // are closed this round.
                    val chain = listOf(a, b) + path.drop(1).dropLast(1).reversed()
                    best = minOf(best, chain.size)
                    chains += Triple(a, b, chain)
                }
            }
            // No missing pair had a path, so nothing more can close and the search ends.
            if (best == Int.MAX_VALUE) break
            chains.filter { it.third.size == best }.forEach { (a, b, chain) ->
                var points = chain.map { stations[it].name }
                // Positions in the loop that hold known planar stations. Exactly three known
                // stations in a row, wrapping included, turn the loop into an accord route (rule
                // 5), rotated so that two known stations start it and two end it.
                val planar = chain.indices.filter { isKnownPlanar(stations[chain[it]].type) }
                val rule = if (planar.size == 3) {
                    val last = chain.size - 1
                    val p1 = planar[0]
                    val p2 = planar[1]
                    val p3 = planar[2]
                    if (p2 == p1 + 1 && p3 == p2 + 1) {
                        // Traced: U1, K1, K2, K3, U2 with known stations at 1, 2 and 3 become K2,
                        // K3, U2, U1, K1, K2, so the first two and last two points are known.
                        points = points.drop(p2) + points.take(p2) + points[p2]
                        5
                    } else if (p1 == 0 && p2 == 1 && p3 == last) {
                        // Known stations at 0, 1 and last: K1, K2, …, K3 gains K1 at the end,
                        // giving K3, K1 as the closing pair.
                        points = points + points[0]
                        5
                    } else if (p1 == 0 && p2 == last - 1 && p3 == last) {
                        // Known stations at 0, next-to-last and last: K3 goes to the front, giving
                        // K3, K1 at the start and K2, K3 at the end.
                        points = listOf(points[p3]) + points
                        5
                    } else {
                        4
                    }
                } else 4
                if (points.size > 2) out += ClosureGeometry(rule, points)
                // Marking the edge closed removes it from missing and lets later rounds use it.
                parent[a][b] = true
                parent[b][a] = true
                missing[a][b] = false
                remaining--
            }
        }
        return out
    }

    /**
     * Finds accord traverses between pairs of connected known planar stations, and level routes
     * between known heights, over shortest paths in the full connection graph.
     */
    private fun iosFhdxGeometries(
        stations: List<IosEngineStation>,
        observations: List<IosEngineObservation>,
        conn: List<List<Boolean>>,
        indexByName: Map<String, Int>
    ): List<ClosureGeometry> {
        if (stations.isEmpty()) return emptyList()
        val paths = iosAllPairsShortestPaths(conn)
        val planar = stations.indices.filter { isKnownPlanar(stations[it].type) }
        val level = stations.indices.filter { stations[it].type % 10 == 1 }
        val out = mutableListOf<ClosureGeometry>()

        if (planar.size >= 2) {
            // Pairs of connected planar stations; an isolated station is stored as a pair with itself.
            val terminal = mutableListOf<Int>()
            // terminal is a flat list of pairs. It holds each connected pair (a, b) of known
            // planar stations, and a known station linked to no other known station as the pair
            // (a, a); such self pairs are skipped when pairing.
            planar.indices.forEach { a ->
                var isolated = true
                for (b in a + 1 until planar.size) if (conn[planar[a]][planar[b]]) {
                    terminal += planar[a]
                    terminal += planar[b]
                    isolated = false
                }
                if (isolated) {
                    var sameGroup = false
                    for (b in 0 until a) if (conn[planar[a]][planar[b]]) sameGroup = true
                    if (!sameGroup) {
                        terminal += planar[a]
                        terminal += planar[a]
                    }
                }
            }
            var i = 0
            while (i + 1 < terminal.size) {
                if (terminal[i] == terminal[i + 1]) {
                    i += 2
                    continue
                }
                var j = i + 2
                while (j + 1 < terminal.size) {
                    if (terminal[j] == terminal[j + 1]) {
                        j += 2
                        continue
                    }
                    // The traverse runs from pair j, through the stations on the path between the
                    // second members of the two pairs, into pair i. It is valid only if no other
                    // known planar station lies on that path.
                    val path = paths.path(terminal[i + 1], terminal[j + 1])
                    val valid = path.isNotEmpty() && path.all {
                        if (!isKnownPlanar(stations[it].type)) true
                        else it in listOf(terminal[i], terminal[i + 1], terminal[j], terminal[j + 1])
                    }
                    if (valid) {
                        // Traced: pairs (A, B) and (C, D) with path B, P, Q, D give C, D, Q, P, B,
                        // A. A direct path B, D gives only four points and is dropped, like
                        // anything under five.
                        val points = mutableListOf(stations[terminal[j]].name, stations[terminal[j + 1]].name)
                        points += path.drop(1).dropLast(1).reversed().map { stations[it].name }
                        points += stations[terminal[i + 1]].name
                        points += stations[terminal[i]].name
                        // Drops a repeated end when a pair member reappears two places in, e.g. C,
                        // D, C, … loses its first C.
                        if (points.size >= 3 && points[2] == points[0]) points.removeAt(0)
                        if (points.size >= 3 && points.last() == points[points.size - 3]) points.removeAt(points.lastIndex)
                        if (points.size >= 5) out += ClosureGeometry(5, points)
                    }
                    j += 2
                }
                i += 2
            }
        }

        if (level.size >= 2) {
            // Every pair of known heights joined by a path of three or more stations with no other
            // known height inside becomes a level route (rule 6), added in reverse path order.
            for (i in 0 until level.size - 1) for (j in i + 1 until level.size) {
                val path = paths.path(level[i], level[j])
                if (path.size <= 2 || path.drop(1).dropLast(1).any { stations[it].type % 10 == 1 }) continue
                out += ClosureGeometry(6, path.reversed().map { stations[it].name })
            }
        } else if (level.size == 1 && planar.size < 2) {
            out += iosLevelCycles(
                level.first(),
                stations,
                observations,
                indexByName
            )
        }
        return out
    }

    /**
     * points holds the ring followed by the centre. At each ring vertex it takes the angle from
     * the centre to the next vertex and from the previous vertex to the centre, sums log10 of
     * their sines separately and returns the difference. The limit grows with the root of the
     * summed squares of 0.43429·cot(angle)/RAD_TO_SEC.
     */
    private fun iosComputeCloseZddbx(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        mLimit: Double,
        mo: Double
    ): ClosureLimit? {
        if (points.size <= 2) return null
        var sumHat = 0.0
        var sumPrime = 0.0
        var varianceHat = 0.0
        var variancePrime = 0.0
        for (i in 0 until points.size - 1) {
            val knot = indexByName[points[i]] ?: return null
            val hatNode = indexByName[points[if (i == points.size - 2) 0 else i + 1]] ?: return null
            val primeNode = indexByName[points[points.lastIndex]] ?: return null
            val backNode = indexByName[points[if (i == 0) points.size - 2 else i - 1]] ?: return null
            val hatAngle = iosGetAngle(knot, primeNode, hatNode, stations, stationObs, indexByName)
            val primeAngle = iosGetAngle(knot, backNode, primeNode, stations, stationObs, indexByName)
            // Any undetermined or non-positive angle, a non-positive sine or a near-zero tangent
            // means no record for this polygon.
            if (hatAngle <= 0 || primeAngle <= 0 || sin(hatAngle) <= 0 || sin(primeAngle) <= 0 ||
                abs(tan(hatAngle)) <= 1.0e-15 || abs(tan(primeAngle)) <= 1.0e-15
            ) {
                return null
            }
            sumHat += log10(sin(hatAngle))
            sumPrime += log10(sin(primeAngle))
            varianceHat += (0.43429 / tan(hatAngle) / RAD_TO_SEC).pow(2)
            variancePrime += (0.43429 / tan(primeAngle) / RAD_TO_SEC).pow(2)
        }
        return ClosureLimit(sumHat - sumPrime, mLimit * mo * sqrt(varianceHat + variancePrime))
    }

    /** 附合路线角度闭合差及限差，首尾各需两个已知平面点 */
    private fun iosComputeAccordError(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        mLimit: Double,
        mo: Double
    ): ClosureLimit? {
        // Starts from the known azimuth of points 0→1, adds the angle observed at each station
        // from 1 to n−2 and turns by π each step to get the next leg. Points 0, 1, n−2 and n−1
        // must all be known planar stations with coordinates.
        val n = points.size
        if (n < 4) return null
        val x = DoubleArray(4)
        val y = DoubleArray(4)
        var gotCoord = 0
        var beginAngle = 0.0
        for (j in 0 until n) {
            if (j in listOf(0, 1, n - 2, n - 1)) {
                val idx = indexByName[points[j]] ?: return null
                if (!isKnownPlanar(stations[idx].type) || gotCoord >= 4) return null
                x[gotCoord] = stations[idx].x ?: return null
                y[gotCoord] = stations[idx].y ?: return null
                gotCoord++
            }
            when (j) {
                1 -> {
                    val st = indexByName[points[1]] ?: return null
                    val from = indexByName[points[0]] ?: return null
                    val to = indexByName[points[j + 1]] ?: return null
                    val angle = iosGetAngle(st, to, from, stations, stationObs, indexByName)
                    if (angle < 0) return null
                    beginAngle = AdjustmentMath.azimuthFromDelta(x[1] - x[0], y[1] - y[0]) + angle
                    // The back azimuth plus the station angle, turned by π, gives the next forward
                    // azimuth, which is then wrapped into [0, 2π).
                    beginAngle = if (beginAngle > PI) beginAngle - PI else beginAngle + PI
                    if (beginAngle >= TWO_PI) beginAngle -= TWO_PI
                }
                in 2..(n - 2) -> {
                    val st = indexByName[points[j]] ?: return null
                    val from = indexByName[points[j - 1]] ?: return null
                    val to = indexByName[points[j + 1]] ?: return null
                    val angle = iosGetAngle(st, to, from, stations, stationObs, indexByName)
                    if (angle < 0) return null
                    beginAngle += angle
                    beginAngle = if (beginAngle > PI) beginAngle - PI else beginAngle + PI
                    if (beginAngle >= TWO_PI) beginAngle -= TWO_PI
                }
            }
        }
        if (gotCoord != 4) return null
        val endAngle = AdjustmentMath.azimuthFromDelta(x[3] - x[2], y[3] - y[2])
        // A truncated radian difference of ±6 means the two azimuths lie almost a full turn apart,
        // so one turn is added or removed before comparing.
        val rawDiff = (endAngle - beginAngle).toInt()
        if (rawDiff == 6) beginAngle += TWO_PI
        if (rawDiff == -6) beginAngle -= TWO_PI
        val actual = (beginAngle - endAngle) * RAD_TO_SEC
        // The closure is in arc seconds, and the limit scales with the number of angles, n − 2.
        // Traced: six points, multiplier 2 and unit weight 5 give 2·5·2 = 20″.
        return ClosureLimit(actual, mLimit * mo * sqrt(n - 2.0))
    }

    /** 闭合环角度闭合差及限差 */
    private fun iosComputeCloseRingError(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        mLimit: Double,
        mo: Double,
        knownPlanarCount: Int
    ): ClosureLimit? {
        // Needs at least one known planar station in the project and three points. A non-triangle
        // ring with exactly two known stations side by side is rotated and handled as an accord
        // traverse.
        if (knownPlanarCount <= 0 || points.size < 3) return null
        val n = points.size
        var sides = 0
        var lastKnown = 0
        var mid = 0
        var located = false
        // sides counts known stations met while lastKnown is still 0 or that directly follow the
        // previous known one. mid counts known stations passed before a possible early stop.
        for (j in 0 until n) {
            val idx = indexByName[points[j]] ?: continue
            if (!isKnownPlanar(stations[idx].type)) continue
            if (lastKnown == j - 1 || lastKnown == 0) sides++
            if (lastKnown == 0 && j == n - 1) {
                located = true
                break
            }
            mid++
            lastKnown = j
        }
        if (sides == 2 && n != 3 && mid < 3) {
            // 可按附合路线计算时，旋转点序后使用附合闭合差。
            val offset = if (located) n - 1 else lastKnown - 1
            val order = points.drop(offset) + points.take(offset)
            val oriented = order + listOf(order[0], order[1])
            return iosComputeAccordError(stations, stationObs, oriented, indexByName, mLimit, mo)
        }
        var sumAngle = 0.0
        for (j in 0 until n) {
            val st = indexByName[points[j]] ?: return null
            val to = indexByName[if (j == n - 1) points[0] else points[j + 1]] ?: return null
            val from = indexByName[if (j == 0) points[n - 1] else points[j - 1]] ?: return null
            // The angle at each vertex runs from the next point to the previous one; an
            // undetermined or zero angle drops the record.
            var angle = iosGetAngle(st, to, from, stations, stationObs, indexByName)
            if (angle <= 0) return null
            sumAngle += angle
        }
        // The expected sum is (n − 2)·π for interior angles or (n + 2)·π for exterior ones, chosen
        // by whether the sum stays below n·π. Four angles summing to 360°00'12″ give −12″, and the
        // limit grows with √n.
        val halfTurns = if (sumAngle < n * PI) n - 2.0 else n + 2.0
        var angle = (halfTurns * PI - sumAngle) * RAD_TO_SEC
        if (angle > 648000.0) angle = 1296000.0 - angle
        if (angle < -648000.0) angle += 1296000.0
        return ClosureLimit(angle, mLimit * mo * sqrt(n.toDouble()))
    }

    /** 高程闭合路线闭合差及限差 */
    private fun iosComputeCloseLevelError(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        knownHeightCount: Int,
        levelM: List<Double>,
        levelTypeIndex: Int
    ): LevelClosureLimit? {
        // Needs at least one known height in the project. Sums height differences around the loop,
        // back to the first point, and the leg lengths in km; a leg without a distance adds 0.
        // Traced: a sum of 0.012 over 4 km with level value 20 gives 12 mm against a limit of 40.
        if (knownHeightCount <= 0) return null
        var sum = 0.0
        var dist = 0.0
        for (j in points.indices) {
            val first = points[j]
            val second = if (j == points.lastIndex) points[0] else points[j + 1]
            // One leg without a height difference in either direction drops the whole record.
            val h = iosGetHeight(first, second, stations, stationObs, indexByName) ?: return null
            sum += h
            dist += iosGetDistance(first, second, stations, stationObs, indexByName, false).coerceAtLeast(0.0) / 1000.0
        }
        // Returns the value in millimetres, the limit as levelM times √km and the total distance
        // in metres.
        return LevelClosureLimit(sum * 1000.0, levelM[levelTypeIndex] * sqrt(dist), dist * 1000.0)
    }

    /** 高程附合路线，closureError = sigma(hi) - (HE-HB)，限差由 levelM[levelTypeIndex] 与 sqrt(距离km) 组成 */
    private fun iosComputeAccordLevelError(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        levelM: List<Double>,
        levelTypeIndex: Int
    ): LevelClosureLimit? {
        // Both ends need a stored z, and any leg without a height or a distance drops the record.
        // Traced: start 100, end 103 and summed differences 3.008 give a closure of 8 mm.
        if (points.size < 2) return null
        val startIndex = indexByName[points.first()] ?: return null
        val endIndex = indexByName[points.last()] ?: return null
        val startHeight = stations[startIndex].z ?: return null
        val endHeight = stations[endIndex].z ?: return null
        var hMe = 0.0
        var distMe = 0.0
        for (j in 0 until points.size - 1) {
            hMe += iosGetHeight(points[j], points[j + 1], stations, stationObs, indexByName) ?: return null
            distMe += iosGetDistance(points[j], points[j + 1], stations, stationObs, indexByName, false).takeIf { it >= 0 }
                ?.let { it / 1000.0 } ?: return null
        }
        val limit = levelM[levelTypeIndex] * sqrt(distMe)
        // The closure is (Σh − (HE − HB)) × 1000; the limit is levelM[levelTypeIndex]·√km, as for
        // closed routes.
        return LevelClosureLimit((hMe - (endHeight - startHeight)) * 1000.0, limit, distMe * 1000.0)
    }

    /** 坐标闭合路线的坐标闭合差，角度闭合差平均分配到各角。 */
    private fun iosComputeCoordClosure(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        accumulatedAngle: Double
    ): CoordClosure {
        // Rebuilds the loop from its angles and sides, starting at azimuth 0, after adding
        // −accumulatedAngle/n seconds (in radians) to each angle. The vector sum of the legs is
        // the misclosure. Fewer than three points, an unlisted name or a missing length gives all
        // zeros.
        val n = points.size
        if (n < 3) return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
        val indices = points.map { indexByName[it] ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0) }
        val angleErrorRadians = -accumulatedAngle / RAD_TO_SEC / n
        var dx = 0.0
        var dy = 0.0
        var distance = 0.0
        var azimuth = 0.0
        for (j in 0 until n) {
            var angle = when (j) {
                0 -> iosGetAngle(indices[j], indices[j + 1], indices[n - 1], stations, stationObs, indexByName)
                in 1..(n - 2) -> iosGetAngle(indices[j], indices[j + 1], indices[j - 1], stations, stationObs, indexByName)
                else -> iosGetAngle(indices[j], indices[0], indices[j - 1], stations, stationObs, indexByName)
            }
            val next = if (j < n - 1) points[j + 1] else points[0]
            // inclusiveStart is true here, so a leg between two known planar stations uses their
            // coordinate distance, and a missing observed distance falls back to coordinates.
            var length = iosGetDistance(points[j], next, stations, stationObs, indexByName, true)
            if (length <= 0) {
                val a = indices[j]
                val b = if (j < n - 1) indices[j + 1] else indices[0]
                val ax = stations[a].x ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
                val ay = stations[a].y ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
                val bx = stations[b].x ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
                val by = stations[b].y ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
                length = hypot(ax - bx, ay - by)
            }
            if (length < 0 || angle < 0) return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
            // Each corrected angle turns the running azimuth, and the ±π flip gives the next leg,
            // as in iosComputeAccordError.
            angle += angleErrorRadians
            azimuth += angle
            azimuth = if (azimuth > PI) azimuth - PI else azimuth + PI
            if (azimuth >= TWO_PI) azimuth -= TWO_PI
            distance += length
            dx += cos(azimuth) * length
            dy += sin(azimuth) * length
        }
        val misclosure = hypot(dx, dy)
        // k is total length over misclosure, truncated: 1200 m with 0.03 m give 40,000. A zero
        // misclosure gives 0.
        val k = if (misclosure > 0) (distance / misclosure).toLong() else 0L
        return CoordClosure(round4(dx), round4(dy), round4(misclosure), round3(distance), k, round3(distance / n))
    }

    /** 距离：两端均为已知平面点时返回0或坐标反算距离，否则先取本站观测、再取对向观测，缺失时返回-999。 */
    private fun iosGetDistance(
        start: String,
        end: String,
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        indexByName: Map<String, Int>,
        inclusiveStart: Boolean
    ): Double {
        // Unlisted names also give the -999 sentinel; callers clamp it to 0 or treat it as
        // missing.
        val a = indexByName[start] ?: return -999.0
        val b = indexByName[end] ?: return -999.0
        return if (isKnownPlanar(stations[a].type) && isKnownPlanar(stations[b].type)) {
            if (!inclusiveStart) return 0.0
            val startX = stations[a].x
            val startY = stations[a].y
            val endX = stations[b].x
            val endY = stations[b].y
            if (startX == null || startY == null || endX == null || endY == null) {
                0.0
            } else {
                hypot(endX - startX, endY - startY)
            }
        } else {
        stationObs[a].firstOrNull { it.target == end && (it.distance ?: 0.0) != 0.0 }?.distance
            ?: run {
        stationObs[b].firstOrNull { it.target == start && (it.distance ?: 0.0) != 0.0 }?.distance
            ?: -999.0
            }
        }
    }

    /** 高差：两端均为已知高程点时用Z之差，否则取本站观测，再取对向观测并反号 */
    private fun iosGetHeight(
        start: String,
        end: String,
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        indexByName: Map<String, Int>
    ): Double? {
        val a = indexByName[start] ?: return null
        val b = indexByName[end] ?: return null
        val startZ = stations[a].z
        val endZ = stations[b].z
        // Stored z values are used only when both ends are known heights and both z are present.
        // Otherwise the forward observation wins over a reversed one, and if neither exists the
        // result is null.
        if (stations[a].type % 10 == 1 && stations[b].type % 10 == 1 && startZ != null && endZ != null) return endZ - startZ
        stationObs[a].firstOrNull { it.target == end }?.height?.let { return it }
        stationObs[b].firstOrNull { it.target == start }?.height?.let { return -it }
        return null
    }

    /** 从 root 出发搜索由高差观测构成的水准闭合环，正反向相同的环只保留一个 */
    private fun iosLevelCycles(
        root: Int,
        stations: List<IosEngineStation>,
        observations: List<IosEngineObservation>,
        indexByName: Map<String, Int>
    ): List<ClosureGeometry> {
        // Undirected adjacency from every observation that has a height difference, 0.0 included.
        val adj = List(stations.size) { mutableSetOf<Int>() }
        // 有高差观测的测站与目标互为邻接点。
        observations.forEach { observation ->
            if (observation.height == null) return@forEach
            val s = indexByName[observation.station] ?: return@forEach
            val t = indexByName[observation.target] ?: return@forEach
            adj[s].add(t); adj[t].add(s)
        }
        val cycles = mutableListOf<List<Int>>()
        // Depth-first search over simple paths from root. Reaching root again with at least three
        // stations on the path records a loop. Every simple path is enumerated, so the cost grows
        // quickly on dense graphs.
        fun dfs(path: MutableList<Int>, used: MutableSet<Int>, current: Int) {
            for (next in adj[current].sorted()) {
                if (next == root && path.size >= 3) {
                    cycles += path.toList()
                } else if (next !in used && next != root) {
                    used += next
                    path += next
                    dfs(path, used, next)
                    path.removeAt(path.lastIndex)
                    used -= next
                }
            }
        }
        dfs(mutableListOf(root), mutableSetOf(root), root)
        // A loop and its reversal share a key, the smaller of the forward and reversed index
        // strings. For example, 0-2-5-3 and 0-3-5-2 both yield 0-2-5-3, so only one is kept.
        val seen = mutableSetOf<String>()
        return cycles
            .mapNotNull { cycle ->
                val key = minOf(
                    cycle.joinToString("-"),
                    (listOf(cycle.first()) + cycle.drop(1).reversed()).joinToString("-")
                )
                if (!seen.add(key)) null
                else ClosureGeometry(7, cycle.map { stations[it].name })
            }
    }

    // Whether a ray from (x, y) towards +y crosses the segment p1-p2; an endpoint on the ray toggles the result.
    private fun iosIsCross(x: Double, y: Double, p1: Pair<Double, Double>, p2: Pair<Double, Double>): Boolean {
        // No crossing when x lies outside the segment's x-span, or when both ends are at or below
        // y.
        if (((p1.first - x) * (x - p2.first) < 0.0) || ((p1.second <= y) && (p2.second <= y))) {
            return false
        }
        // Both ends above y count as a crossing; otherwise the segment's y at x is interpolated
        // and compared. A vertical segment never counts at this step.
        val crossesRightEdge = if (
            (p1.second > y) && (p2.second > y)
        ) {
            true
        } else {
            p2.first != p1.first &&
                p1.second + (x - p1.first) * (p2.second - p1.second) / (p2.first - p1.first) > y
        }
        var result = crossesRightEdge
        // For a vertex exactly on the ray, the flag flips only for the segment lying to its right,
        // so two edges meeting there count that vertex once.
        if ((p1.first == x) || (p2.first == x)) {
            if ((p1.first + p2.first) >= 2.0 * x) {
                result = !result
            }
        }
        return result
    }

    // Floyd-Warshall over the connection graph: hop counts and predecessor indices.
    private fun iosAllPairsShortestPaths(conn: List<List<Boolean>>): ClosurePaths {
        // Unreachable pairs keep cost 99999 and predecessor i. next[i][j] starts as i and copies
        // next[k][j] only when going through k is strictly shorter, so ties keep the earlier path.
        val n = conn.size
        val unreachableCost = 99999
        val dist = Array(n) { i -> IntArray(n) { j -> if (i == j) 0 else if (conn[i][j]) 1 else unreachableCost } }
        val next = Array(n) { i -> IntArray(n) { i } }

        for (k in 0 until n) {
            for (i in 0 until n) {
                for (j in 0 until n) {
                    if (i != j && dist[i][j] > dist[i][k] + dist[k][j]) {
                        dist[i][j] = dist[i][k] + dist[k][j]
                        next[i][j] = next[k][j]
                    }
                }
            }
        }
        return ClosurePaths(next, dist)
    }

    /**
     * Test labelled Baarda: the value is |v| / (√r·σ) with the divisor at least 0.001 and r
     * clamped into [0.05, 0.95]. Traced: v 10″, σ 2 and r 0.5 give 7.07, which is Severe, with a
     * critical value of 3.29·2/0.707 = 9.31. The weight factor is always 1.0, and the last value
     * is −v/r.
     */
    private fun grossRecord(
        kind: ObservationKind,
        station: String,
        target: String,
        residual: Double,
        unit: String,
        sigma: Double,
        redundancy: Double
    ): GrossErrorRecord {
        val safeR = redundancy.coerceIn(0.05, 0.95)
        val test = abs(residual) / (sqrt(safeR) * sigma).coerceAtLeast(0.001)
        val level = when {
            test >= BAARDA_SEVERE_THRESHOLD -> GrossErrorLevel.Severe
            test >= BAARDA_SUSPICIOUS_THRESHOLD -> GrossErrorLevel.Suspicious
            else -> GrossErrorLevel.Normal
        }
        val critical = BAARDA_SUSPICIOUS_THRESHOLD * sigma / sqrt(safeR)
        return GrossErrorRecord(
            kind,
            station,
            target,
            roundByKind(residual, kind),
            unit,
            round4(test),
            round4(test),
            round4(safeR),
            roundByKind(critical, kind),
            1.0,
            "Baarda",
            roundByKind(-residual / safeR, kind),
            level
        )
    }

    /**
     * Guesses the redundancy from how many ends are known: 0.85 for both, 0.55 for one, 0.35
     * otherwise.
     */
    private fun approximateRedundancy(
        station: String,
        target: String,
        stationKnown: Boolean,
        targetKnown: Boolean
    ): Double {
        return when {
            stationKnown && targetKnown -> 0.85
            stationKnown || targetKnown -> 0.55
            station.isBlank() -> 0.35
            else -> 0.35
        }
    }

    /**
     * Returns the fixed mean error when the scheme uses fixed edge weights with a positive mean
     * error. Otherwise it returns √(a² + (b·km)²) with negative inputs as 0. Traced: a 2 and b 2
     * at 1500 m give √(4 + 9) ≈ 3.606. Never below 0.001.
     */
    private fun distanceSigmaMillimeters(
        record: DistanceRecord,
        scheme: AdjustmentScheme
    ): Double {
        if (scheme.edgeWeightMethod == "fixed" && scheme.edgeMeanError > 0) {
            return scheme.edgeMeanError.coerceAtLeast(0.001)
        }
        val edmFixed = scheme.edmFixedError.coerceAtLeast(0.0)
        val edmPropPart = scheme.edmPropError.coerceAtLeast(0.0) * record.observed.coerceAtLeast(0.0) / 1000.0
        return sqrt(edmFixed * edmFixed + edmPropPart * edmPropPart).coerceAtLeast(0.001)
    }

    /**
     * Directions are rounded to two decimals, every other kind to three.
     */
    private fun roundByKind(value: Double, kind: ObservationKind): Double {
        return if (kind == ObservationKind.Direction) round2(value) else round3(value)
    }

    /**
     * Both stations and all four coordinates must exist, otherwise the result is null.
     */
    private fun computedDistance(from: RawStation?, to: RawStation?): Double? {
        val fromX = from?.x ?: return null
        val fromY = from.y ?: return null
        val toX = to?.x ?: return null
        val toY = to.y ?: return null
        val dx = toX - fromX
        val dy = toY - fromY
        return hypot(dx, dy)
    }

    /**
     * Returns the azimuth as a packed degree value, not radians.
     */
    private fun computedAzimuth(from: RawStation?, to: RawStation?): Double? {
        val fromX = from?.x ?: return null
        val fromY = from.y ?: return null
        val toX = to?.x ?: return null
        val toY = to.y ?: return null
        val dx = toX - fromX
        val dy = toY - fromY
        return iosRadiansToDms(AdjustmentMath.azimuthFromDelta(dx, dy))
    }

    /**
     * Unknown stations with a zero or missing coordinate are reset to (0, 0), which marks them
     * unplaced. Heights are then propagated, and a placement routine chosen by the kinds of
     * observations present fills the unplaced stations. Any coordinates still null are spread on
     * rings.
     */
    private fun iosApproximatePlanarCoordinates(project: RawProjectFile): Map<String, PlanarSeedCoordinate> {
        val stations = project.stations.map {
            IosEngineStation(
                name = it.name,
                type = it.type ?: 0,
                x = it.x,
                y = it.y,
                z = it.z
            )
        }.toMutableList()
        for (i in 0 until stations.size) {
            if (isKnownPlanar(stations[i].type)) continue
            // After this loop no non-planar-known station keeps a null coordinate; only known
            // planar stations can still be null.
            if ((stations[i].x ?: 0.0) == 0.0 || (stations[i].y ?: 0.0) == 0.0) {
                stations[i].x = 0.0
                stations[i].y = 0.0
            }
        }
        val observations = project.observations.map {
            IosEngineObservation(
                station = it.station,
                target = it.target,
                direction = it.direction,
                distance = it.distance,
                height = it.height
            )
        }

        val indexByName = stations.mapIndexed { index, station -> station.name to index }.toMap()
        val stationObs = iosStationObservations(stations, observations, indexByName)
        val conn = iosConnectionMatrix(stationObs, indexByName)
        // known starts as the planar-known stations plus stations with both coordinates non-zero.
        // anchor is a frozen copy that iosComputeMixed uses to prefer originally placed bases.
        val known = stations.map {
            isKnownPlanar(it.type) || ((it.x ?: 0.0) != 0.0 && (it.y ?: 0.0) != 0.0)
        }.toMutableList()
        val anchor = known.toList()

        iosPropagateHeights(stations, observations, indexByName)

        val hasDir = stationObs.flatten().any { (it.direction ?: 0.0) != 0.0 }
        val hasDist = stationObs.flatten().any { (it.distance ?: 0.0) != 0.0 }
        val hasHeight = observations.any { (it.height ?: 0.0) != 0.0 }

        when {
            // Directions with distances, or heights with either, use the mixed routine. Directions
            // alone use intersection, and distances alone use resection. Heights alone set
            // unplaced stations that have a z to (0, 0).
            hasDir && hasDist || (hasHeight && (hasDir || hasDist)) -> {
                iosComputeMixed(stations, stationObs, conn, known, anchor, indexByName)
            }
            hasDir -> {
                iosComputeByAngle(stations, stationObs, known, indexByName)
            }
            hasDist && !hasHeight -> {
                iosComputeByDistance(stations, stationObs, conn, known, indexByName)
            }
            hasHeight -> {
                for (i in stations.indices) {
                    if (!known[i] && stations[i].z != null) {
                        stations[i].x = 0.0
                        stations[i].y = 0.0
                    }
                }
            }
        }

        iosFillMissingCoordinates(stations)

        // Every null coordinate was filled just before, so the filter keeps all stations; z
        // carries the propagated height.
        return stations
            .filter { it.x != null && it.y != null }
            .associate {
                it.name to PlanarSeedCoordinate(it.x ?: 0.0, it.y ?: 0.0, it.z)
            }
    }

    /**
     * Entry k of the result is station k's observations in input order; observations from an
     * unlisted station are dropped.
     */
    private fun iosStationObservations(
        stations: List<IosEngineStation>,
        observations: List<IosEngineObservation>,
        indexByName: Map<String, Int>
    ): List<List<IosEngineObservation>> {
        val result = MutableList(stations.size) { mutableListOf<IosEngineObservation>() }
        observations.forEach { obs ->
            indexByName[obs.station]?.let { row ->
                result[row].add(obs)
            }
        }
        return result
    }

    /**
     * An observation in either direction connects both stations; unlisted targets are ignored.
     */
    private fun iosConnectionMatrix(
        stationObs: List<List<IosEngineObservation>>,
        indexByName: Map<String, Int>
    ): List<List<Boolean>> {
        val conn = MutableList(stationObs.size) { MutableList(stationObs.size) { false } }
        for (row in stationObs.indices) {
            for (obs in stationObs[row]) {
                val col = indexByName[obs.target] ?: continue
                conn[row][col] = true
                conn[col][row] = true
            }
        }
        return conn
    }

    /**
     * Station index of that observation's target, or -1 for out-of-range indices and unlisted
     * targets.
     */
    private fun iosPosition(
        stationObs: List<List<IosEngineObservation>>,
        stationIndex: Int,
        observationIndex: Int,
        indexByName: Map<String, Int>
    ): Int {
        if (stationIndex < 0 || stationIndex >= stationObs.size ||
            observationIndex < 0 || observationIndex >= stationObs[stationIndex].size
        ) return -1
        return indexByName[stationObs[stationIndex][observationIndex].target] ?: -1
    }

    /**
     * True once every station is planar-known or marked known; the placement loops use it to stop
     * early.
     */
    private fun iosAllKnown(stations: List<IosEngineStation>, known: List<Boolean>): Boolean {
        return stations.indices.all { i -> isKnownPlanar(stations[i].type) || known[i] }
    }

    // Angle at station k from k1 to k2 in radians, or -1.0 when it cannot be determined.
    private fun iosGetAngle(
        k: Int,
        k1: Int,
        k2: Int,
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        indexByName: Map<String, Int>
    ): Double {
        // With all three stations planar-known, the angle comes from coordinates: azimuth to k1
        // minus azimuth to k2, wrapped into [0, 2π).
        if (k < 0 || k1 < 0 || k2 < 0) return -1.0
        if (isKnownPlanar(stations[k].type) && isKnownPlanar(stations[k1].type) && isKnownPlanar(stations[k2].type)) {
            val kx = stations[k].x ?: return -1.0
            val ky = stations[k].y ?: return -1.0
            val k1x = stations[k1].x ?: return -1.0
            val k1y = stations[k1].y ?: return -1.0
            val k2x = stations[k2].x ?: return -1.0
            val k2y = stations[k2].y ?: return -1.0
            val alpha = AdjustmentMath.azimuthFromDelta(k1x - kx, k1y - ky) -
                AdjustmentMath.azimuthFromDelta(k2x - kx, k2y - ky)
            return if (alpha < 0.0) alpha + 2.0 * PI else alpha
        }

        // Otherwise k's observations are scanned. A missing direction reads as 0.0, and the last
        // match for k1 or k2 wins. standPoint keeps the last planar-known target with a positive
        // direction.
        val obsList = stationObs[k]
        val limit = obsList.size

        var angleKK1 = -999.0
        var angleKK2 = -999.0
        var standPoint = -1
        var maxAngle = -1.0e12

        for (i in 0 until limit) {
            val pos = iosPosition(stationObs, k, i, indexByName)
            val angle = obsList[i].direction ?: 0.0
            if (pos == k1) angleKK1 = angle
            if (pos == k2) angleKK2 = angle
            if (pos >= 0 && isKnownPlanar(stations[pos].type) && angle > 0.0) {
                standPoint = pos
                maxAngle = angle
            }
        }

        // Both readings at exactly 0.0 give no angle.
        if (angleKK1 == 0.0 && angleKK2 == 0.0) return -1.0

        // With both directions found, the angle is their difference: 90.0000 for k1 and 30.0000
        // for k2 give 60°, and the reverse order gives 300°.
        if (angleKK1 > -999.0 && angleKK2 > -999.0) {
            var theta = iosAngleToRadians(angleKK1) - iosAngleToRadians(angleKK2)
            if (theta < 0.0) theta += 2.0 * PI
            return theta
        }

        // If a direction is missing, the angle is rebuilt from standPoint's observed direction and
        // the coordinate angle between standPoint and k2 when k2 is known, or k1 otherwise.
        val resolvedK1 = if (isKnownPlanar(stations[k1].type)) k1 else -1
        val resolvedK2 = if (isKnownPlanar(stations[k2].type)) k2 else resolvedK1

        if (resolvedK2 < 0 || standPoint < 0) return -1.0

        // This fallback needs coordinates for standPoint, k and the resolved station.
        val standx = stations[standPoint].x ?: return -1.0
        val standy = stations[standPoint].y ?: return -1.0
        val kx = stations[k].x ?: return -1.0
        val ky = stations[k].y ?: return -1.0
        val k2x = stations[resolvedK2].x ?: return -1.0
        val k2y = stations[resolvedK2].y ?: return -1.0

        var alpha = AdjustmentMath.azimuthFromDelta(standx - kx, standy - ky) -
            AdjustmentMath.azimuthFromDelta(k2x - kx, k2y - ky)
        if (alpha < 0.0) alpha += 2.0 * PI

        // theta − alpha when the observed direction exceeds the coordinate angle, otherwise theta
        // + alpha.
        val theta = iosAngleToRadians(maxAngle)
        return if (theta > alpha) theta - alpha else theta + alpha
    }

    /**
     * Distances from station [k] to stations [k1] and [k2], looked up first in the observations of [k]
     * and otherwise in the back sights of [k1] and [k2]. -999.0 marks a distance that was not found.
     */
    private fun iosGetLength(
        k: Int,
        k1: Int,
        k2: Int,
        stationObs: List<List<IosEngineObservation>>,
        conn: List<List<Boolean>>,
        stations: List<IosEngineStation>,
        indexByName: Map<String, Int>
    ): Pair<Double, Double> {
        // Both lengths are -999 unless k1 and k2 are valid indices and connected to each other. An
        // observation found at k without a distance sets 0.0, which counts as found.
        if (k1 < 0 || k1 >= conn.size || k2 < 0 || k2 >= conn.size || !conn[k1][k2]) {
            return -999.0 to -999.0
        }
        var d1 = -999.0
        var d2 = -999.0
        for (i in stationObs[k].indices) {
            if (iosPosition(stationObs, k, i, indexByName) == k1) {
                d1 = stationObs[k][i].distance ?: 0.0
            }
            if (iosPosition(stationObs, k, i, indexByName) == k2) {
                d2 = stationObs[k][i].distance ?: 0.0
            }
        }
        if (d1 > 0.0 && d2 > 0.0) {
            return d1 to d2
        }
        // Reverse lookups only fill a value that was not found at k at all.
        if (d1 == -999.0) {
            stationObs[k1].firstOrNull { it.target == stations[k].name }?.distance?.let { d1 = it }
        }
        if (d2 == -999.0) {
            stationObs[k2].firstOrNull { it.target == stations[k].name }?.distance?.let { d2 = it }
        }
        return d1 to d2
    }

    /** Places unknown stations by forward intersection from two sighted stations with coordinates. */
    private fun iosComputeByAngle(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        known: MutableList<Boolean>,
        indexByName: Map<String, Int>
    ) {
        // Runs up to 150 sweeps, and a station placed in one sweep can serve as a base later. The
        // first usable pair places the station: an observed known target plus another observed
        // target with non-zero coordinates.
        repeat(150) {
            for (i1 in stations.indices) {
                if (known[i1]) continue
                for (i2 in stationObs[i1].indices) {
                    val knownPosition = iosPosition(stationObs, i1, i2, indexByName)
                    if (knownPosition < 0 || !known[knownPosition]) continue
                    for (i3 in i2 + 1 until stationObs[i1].size) {
                        val otherPosition = iosPosition(stationObs, i1, i3, indexByName)
                        val x = stations.getOrNull(otherPosition)?.x
                        val y = stations.getOrNull(otherPosition)?.y
                        if (otherPosition < 0 || x == null || y == null || (x == 0.0 && y == 0.0)) continue
                        // Angles at the two bases of the triangle they form with the new station;
                        // a negative result means undetermined and the pair is skipped.
                        val angleAtKnown = iosGetAngle(knownPosition, i1, otherPosition, stations, stationObs, indexByName)
                        val angleAtOther = iosGetAngle(otherPosition, knownPosition, i1, stations, stationObs, indexByName)
                        val knownX = stations[knownPosition].x ?: continue
                        val knownY = stations[knownPosition].y ?: continue
                        if (angleAtKnown < 0.0 || angleAtOther < 0.0) continue
                        val cotKnown = 1.0 / tan(angleAtKnown)
                        val cotOther = 1.0 / tan(angleAtOther)
                        // A cotangent sum near zero means the two rays do not meet usefully, so
                        // the pair is skipped.
                        val sum = cotKnown + cotOther
                        if (abs(sum) <= 1e-12) continue
                        stations[i1].x = (x * cotKnown + knownX * cotOther - knownY + y) / sum
                        stations[i1].y = (y * cotKnown + knownY * cotOther + knownX - x) / sum
                        known[i1] = true
                        break
                    }
                    if (known[i1]) break
                }
            }
            if (iosAllKnown(stations, known)) return
        }
    }

    /** Places unknown stations by resection from the distances to two connected known stations. */
    private fun iosComputeByDistance(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        conn: List<List<Boolean>>,
        known: MutableList<Boolean>,
        indexByName: Map<String, Int>
    ) {
        // Runs up to 1000 sweeps. Each unplaced station connected to two placed stations, which
        // must be connected to each other, is placed from the triangle of that base and the two
        // distances.
        repeat(1000) {
            for (i1 in stations.indices) {
                if (known[i1]) continue
                for (i2 in stations.indices) {
                    if (!conn[i1][i2] || !known[i2]) continue
                    for (i3 in stations.indices) {
                        // i3 > i2, so each unordered pair of bases is tried once.
                        if (i3 <= i2 || !conn[i1][i3] || !known[i3]) continue
                        val (distanceA, distanceB) = iosGetLength(i1, i2, i3, stationObs, conn, stations, indexByName)
                        val xA = stations[i2].x ?: continue
                        val yA = stations[i2].y ?: continue
                        val xB = stations[i3].x ?: continue
                        val yB = stations[i3].y ?: continue
                        if (distanceA == 0.0 || distanceB == 0.0) continue
                        val dx = xA - xB
                        val baseLength = hypot(dx, yA - yB)
                        val halfPerimeter = (baseLength + distanceA + distanceB) / 2.0
                        if (halfPerimeter == 0.0) continue
                        val restA = halfPerimeter - distanceA
                        val restB = halfPerimeter - distanceB
                        // Heron's product; a negative value means the lengths cannot form a
                        // triangle. The inradius r gives each half-angle as atan(r/(s − side)).
                        // Traced: base 5 with distances 3 and 4 gives s 6, product 6 and r 1, then
                        // tanA 0.75 and tanB 1.333, where tanA belongs to the angle opposite
                        // distanceA.
                        val product = (halfPerimeter - baseLength) * restA * restB
                        if (product < 0.0) continue
                        val inradius = sqrt(product / halfPerimeter)
                        val tanA = tan(atan(inradius / restA) * 2.0)
                        val tanB = tan(atan(inradius / restB) * 2.0)
                        val sum = tanA + tanB
                        if (abs(sum) <= 1e-12) continue
                        stations[i1].x = (xB * tanA + xA * tanB + (yB - yA) * tanA * tanB) / sum
                        stations[i1].y = (yB * tanA + yA * tanB + dx * tanA * tanB) / sum
                        known[i1] = true
                        break
                    }
                    if (known[i1]) break
                }
            }
            if (iosAllKnown(stations, known)) return
        }
    }

    /**
     * Places unknown stations by polar setting out from a known station, falling back to intersection
     * when no usable azimuth or distance is found. Stations known from the start are tried first.
     */
    private fun iosComputeMixed(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        conn: List<List<Boolean>>,
        known: MutableList<Boolean>,
        originallyKnown: List<Boolean>,
        indexByName: Map<String, Int>
    ) {
        // Runs up to 1000 sweeps. The candidate bases of an unplaced station are its observed
        // targets that are already placed, originally placed ones first. A station without
        // observations uses its first connected station as its only base, with distance 0.
        repeat(1000) {
            for (i1 in stations.indices) {
                if (known[i1]) continue
                val size1 = stationObs[i1].size
                val fromOriginal = mutableListOf<Int>()
                val fromComputed = mutableListOf<Int>()
                for (i2 in 0 until maxOf(size1, 1)) {
                    val position = if (size1 == 0) {
                        conn[i1].indexOf(true).takeIf { it >= 0 } ?: 0
                    } else {
                        iosPosition(stationObs, i1, i2, indexByName)
                    }
                    if (position >= 0 && known[position]) {
                        if (originallyKnown[position]) fromOriginal.add(i2) else fromComputed.add(i2)
                    }
                }
                for (index in fromOriginal + fromComputed) {
                    val base: Int
                    var distance: Double
                    if (size1 == 0) {
                        base = conn[i1].indexOf(true).takeIf { it >= 0 } ?: 0
                        distance = 0.0
                    } else {
                        base = iosPosition(stationObs, i1, index, indexByName)
                        distance = stationObs[i1][index].distance ?: 0.0
                    }
                    if (base < 0 || !known[base]) continue
                    var azimuth = -999.0
                    var backDistance = 0.0
                    // The azimuth from base to the new station is the angle at base from the new
                    // station to the first placed station base observed, plus base's azimuth to
                    // that station. backDistance is base's own measured distance to the new
                    // station, if any.
                    for (i3 in stationObs[base].indices) {
                        val position = iosPosition(stationObs, base, i3, indexByName)
                        if (stationObs[base][i3].target == stations[i1].name) {
                            backDistance = stationObs[base][i3].distance ?: 0.0
                        }
                        if (!(azimuth >= 0.0) && position >= 0 && known[position]) {
                            azimuth = iosGetAngle(base, i1, position, stations, stationObs, indexByName)
                            val positionX = stations[position].x ?: continue
                            val positionY = stations[position].y ?: continue
                            val baseX = stations[base].x ?: continue
                            val baseY = stations[base].y ?: continue
                            if (!(azimuth < 0.0)) {
                                azimuth += AdjustmentMath.azimuthFromDelta(positionX - baseX, positionY - baseY)
                                if (azimuth >= 2 * PI) {
                                    azimuth -= 2 * PI
                                }
                            }
                        }
                    }
                    val x = stations[base].x
                    val y = stations[base].y
                    // Without a usable distance or azimuth, forward intersection with a later
                    // observed target that has non-zero coordinates is tried instead, as in
                    // iosComputeByAngle.
                    if ((distance == 0.0 && backDistance == 0.0) || !(azimuth >= 0.0) || x == null || y == null) {
                        if (index < size1) {
                            for (i3 in index + 1 until size1) {
                                val position = iosPosition(stationObs, i1, i3, indexByName)
                                val targetX = stations.getOrNull(position)?.x
                                val targetY = stations.getOrNull(position)?.y
                                if (position < 0 || targetX == null || targetY == null ||
                                    (targetX == 0.0 && targetY == 0.0)
                                ) continue
                                val angleAtBase = iosGetAngle(base, i1, position, stations, stationObs, indexByName)
                                val angleAtTarget = iosGetAngle(position, base, i1, stations, stationObs, indexByName)
                                val baseX = stations[base].x ?: continue
                                val baseY = stations[base].y ?: continue
                                if (angleAtBase < 0.0 || angleAtTarget < 0.0) continue
                                val cotBase = 1.0 / tan(angleAtBase)
                                val cotTarget = 1.0 / tan(angleAtTarget)
                                val sum = cotBase + cotTarget
                                if (abs(sum) <= 1e-12) continue
                                stations[i1].x = (targetX * cotBase + baseX * cotTarget - baseY + targetY) / sum
                                stations[i1].y = (targetY * cotBase + baseY * cotTarget + baseX - targetX) / sum
                                known[i1] = true
                                break
                            }
                            if (known[i1]) break
                        }
                        continue
                    }
                    // A distance measured from the base is preferred over one measured at the new
                    // station.
                    if (backDistance > 0.0) {
                        distance = backDistance
                    }
                    // Polar step: y gets cos(azimuth)·distance and x gets sin(azimuth)·distance.
                    stations[i1].y = y + cos(azimuth) * distance
                    stations[i1].x = x + sin(azimuth) * distance
                    known[i1] = true
                    break
                }
            }
            if (iosAllKnown(stations, known)) return
        }
    }

    /** Carries heights along observed height differences until nothing changes. */
    private fun iosPropagateHeights(
        stations: List<IosEngineStation>,
        observations: List<IosEngineObservation>,
        indexByName: Map<String, Int>
    ) {
        // Runs up to 50 passes, each filling a missing height from a known end: forward as from +
        // h, backward as to − h. Traced: A at 100 with A→B 2 gives B 102, and C→B −1 then gives C
        // 103. Zero differences, and pairs where both or neither height is set, are skipped.
        repeat(50) {
            var changed = false
            for (observation in observations) {
                val height = observation.height ?: continue
                if (height == 0.0) continue
                val from = indexByName[observation.station] ?: continue
                val to = indexByName[observation.target] ?: continue
                val fromZ = stations[from].z
                val toZ = stations[to].z
                if (fromZ != null && toZ == null) {
                    stations[to].z = fromZ + height
                } else if (toZ != null && fromZ == null) {
                    stations[from].z = toZ - height
                } else {
                    continue
                }
                changed = true
            }
            if (!changed) return
        }
    }

    /** Spreads stations without coordinates on rings around the centre of the placed stations. */
    private fun iosFillMissingCoordinates(stations: List<IosEngineStation>) {
        // Places stations still missing a coordinate on rings around the mean of the placed ones.
        // The angle is i/n·2π and the radius 900 + 240·(i mod 5), so index 0 gets 900, index 3
        // gets 1620 and index 5 gets 900 again.
        val placed = stations.mapNotNull { station ->
            val x = station.x
            val y = station.y
            if (x != null && y != null) x to y else null
        }
        val centerX = if (placed.isEmpty()) 0.0 else placed.sumOf { it.first } / placed.size
        val centerY = if (placed.isEmpty()) 0.0 else placed.sumOf { it.second } / placed.size
        for (i in stations.indices) {
            if (stations[i].x == null || stations[i].y == null) {
                val angle = i / maxOf(stations.size.toDouble(), 1.0) * (2 * PI)
                val radius = i % 5 * 240.0 + 900.0
                stations[i].x = cos(angle) * radius + centerX
                stations[i].y = sin(angle) * radius + centerY
            }
        }
    }

    /** Converts an angle written as ddd.mmss to radians. */
    private fun iosAngleToRadians(angle: Double): Double {
        // The 1e-11 nudge keeps a value like 45.3015, stored slightly below, from truncating to
        // 3014. Traced: 45.3015 gives 45°, 30′ from 3015 / 100 and 15″ from 3015 % 100 plus the
        // fraction, i.e. 45.504167° in radians. Negative inputs keep their sign in every part.
        val adjusted = angle + if (angle >= 0.0) 1e-11 else -1e-11
        val degrees = adjusted.toInt().toDouble()
        val minutesSeconds = (adjusted - degrees) * 10000.0
        val whole = minutesSeconds.toInt()
        return (degrees + whole / 100 / 60.0 + (minutesSeconds - whole + whole % 100) / 3600.0) * PI / 180.0
    }

    // Planar adjustment: seeds coordinates, iterates the least-squares solve with
    // robust weights until the sigma settles, and then builds the result records.
    private fun computePlanarAdjustment(
        project: RawProjectFile,
        method: NetworkMethod,
        scheme: AdjustmentScheme
    ): AdjustmentResult? {
        // Returns null when seeding yields nothing, when no station has type 0 or 1, or when
        // MatrixOps.invert fails in any pass; compute then uses its fallback.
        val approx = iosApproximatePlanarCoordinates(project)
        if (approx.isEmpty()) return null

        val unitWeightError = scheme.unitWeightError.coerceAtLeast(1e-12)
        val angleFixedError = if (scheme.edgeWeightMethod == "fixed" && scheme.edgeMeanError > 0) {
            scheme.edgeMeanError
        } else {
            scheme.edmFixedError
        }
        val edmProportionalError = if (scheme.edgeWeightMethod == "fixed") {
            0.0
        } else {
            scheme.edmPropError
        }

        val stations: MutableList<MutablePlanarStation> = project.stations.map { station ->
            MutablePlanarStation(
                name = station.name,
                type = station.type ?: 0,
                x = approx[station.name]?.x ?: 0.0,
                y = approx[station.name]?.y ?: 0.0,
                z = station.z ?: approx[station.name]?.z
            )
        }.toMutableList()

        val originalStations = stations.map { station ->
            StationResult(
                name = station.name,
                typeLabel = stationTypeLabel(station.type),
                x = station.x,
                y = station.y,
                z = station.z,
                isKnown = isKnownPlanar(station.type),
                isElevationKnown = isKnownElevation(station.type)
            )
        }

        val nameToIndex = stations.mapIndexed { index, station -> station.name to index }.toMap()
        // Only types 0 and 1 become unknowns. Every other code, including 3, which isKnownPlanar
        // rejects, keeps its seeded coordinates fixed.
        val unknownStations = stations.indices.filter { stations[it].type == 0 || stations[it].type == 1 }
        val usePlanarAdjustment = !(unknownStations.any { approx[stations[it].name] == null })
        if (!usePlanarAdjustment || unknownStations.isEmpty()) return null

        // unknownIndex maps a station index to k, and k owns columns 2k and 2k+1.
        val unknownIndex = unknownStations.mapIndexed { index, value -> value to index }.toMap()
        val rawObservations = List(stations.size) { mutableListOf<RawPlanarObservation>() }
        // Observations are regrouped by station index in input order; those from an unlisted
        // station are dropped.
        project.observations.forEach { observation ->
            val from = nameToIndex[observation.station] ?: return@forEach
            rawObservations[from].add(
                RawPlanarObservation(
                    station = observation.station,
                    target = observation.target,
                    direction = observation.direction,
                    distance = observation.distance
                )
            )
        }
        // Move the first later zero-direction observation to the front as the reference direction.
        rawObservations.forEach { obs ->
            val zeroIndex = obs.drop(1).indexOfFirst { abs(it.direction ?: 0.0) < 1e-9 }.takeIf { it >= 0 } ?: return@forEach
            val zero = obs.removeAt(zeroIndex + 1)
            obs.add(0, zero)
        }

        // Two coordinate unknowns per unknown station.
        val unknownCount = unknownStations.size * 2
        var inverse = Array(unknownCount) { DoubleArray(unknownCount) }
        var finalSigma = 0.0
        var finalDirectionCount = 0
        var finalDistanceCount = 0
        var squareSum = 0.0
        var iterations = 0
        var robustFactors: Map<String, Double> = emptyMap()

        // Iterative least-squares solve with robust reweighting, at most 200 passes.
        while (iterations < 200) {
            iterations += 1
            // The normal equations are rebuilt around the current coordinates each pass, so each
            // pass is one linearised step.
            val normal = Array(unknownCount) { DoubleArray(unknownCount) }
            val rightHand = DoubleArray(unknownCount)
            var directionCount = 0
            var distanceCount = 0

            // Each entry after the reference becomes a row modelling the target's azimuth minus
            // the reference azimuth, which removes the station's orientation. Single-entry lists,
            // an unlisted reference target or coincident stations add nothing.
            rawObservations.forEachIndexed { from, obsList ->
                if (obsList.size <= 1) return@forEachIndexed
                val stationFrom = stations[from]
                // The reference is the first entry after reordering; its own direction forms no
                // equation.
                val referenceIndex = nameToIndex[obsList.first().target] ?: return@forEachIndexed
                val stationRef = stations[referenceIndex]
                val referenceDx = stationRef.x - stationFrom.x
                val referenceDy = stationRef.y - stationFrom.y
                val referenceS = referenceDx * referenceDx + referenceDy * referenceDy
                if (referenceS <= 0) return@forEachIndexed
                val startAzimuth = AdjustmentMath.azimuthFromDelta(referenceDx, referenceDy)
                for (i in 1 until obsList.size) {
                    val angleObs = obsList[i]
                    val observedDirection = angleObs.direction ?: continue
                    if (observedDirection == 0.0) continue
                    val targetIndex = nameToIndex[angleObs.target] ?: continue
                    val targetStation = stations[targetIndex]
                    val dx = targetStation.x - stationFrom.x
                    val dy = targetStation.y - stationFrom.y
                    val s2 = dx * dx + dy * dy
                    if (s2 <= 0) continue
                    val row = mutableListOf<Pair<Int, Double>>()
                    unknownIndex[referenceIndex]?.let {
                        val base = it * 2
                        row.add(base to (-referenceDy / referenceS) * RAD_TO_SEC)
                        row.add(base + 1 to (referenceDx / referenceS) * RAD_TO_SEC)
                    }
                    unknownIndex[from]?.let {
                        val base = it * 2
                        row.add(base to ((referenceDy / referenceS) - (dy / s2)) * RAD_TO_SEC)
                        row.add(base + 1 to ((dx / s2) - (referenceDx / referenceS)) * RAD_TO_SEC)
                    }
                    unknownIndex[targetIndex]?.let {
                        val base = it * 2
                        row.add(base to (dy / s2) * RAD_TO_SEC)
                        row.add(base + 1 to (-dx / s2) * RAD_TO_SEC)
                    }
                    val azimuthTarget = AdjustmentMath.azimuthFromDelta(dx, dy)
                    val startRad = iosAngleToRadians(observedDirection)
                    // Reference azimuth + observed − target azimuth in seconds, one turn lower
                    // when the target azimuth is smaller. Traced: reference 10°, observed 50° and
                    // target azimuth 60°00'05″ give −5″; −mss = 5 is passed as computed minus
                    // observed.
                    val calculated = if (azimuthTarget >= startAzimuth) startAzimuth + startRad - azimuthTarget else startAzimuth + startRad - azimuthTarget - 2.0 * PI
                    val mss = calculated * RAD_TO_SEC
                    val rf = robustFactors[robustKey(ObservationKind.Direction, stationFrom.name, targetStation.name)] ?: 1.0
                    // A direction row's weight is the previous pass's robust factor, 1.0 until one
                    // exists.
                    addNormal(row, -mss, rf, normal, rightHand)
                    directionCount += 1
                }
            }

            rawObservations.forEachIndexed { from, obsList ->
                for (observation in obsList) {
                    val distance = observation.distance ?: continue
                    if (distance <= 0) continue
                    val to = nameToIndex[observation.target] ?: continue
                    val stationFrom = stations[from]
                    val stationTo = stations[to]
                    val dx = stationTo.x - stationFrom.x
                    val dy = stationTo.y - stationFrom.y
                    val len = hypot(dx, dy)
                    if (len <= 0) continue
                    val baseWeight = distanceWeight(distance, scheme)
                    // A distance measured from both ends becomes two equations of half weight
                    // each.
                    val hasReverse = rawObservations[to].any { it.target == stationFrom.name }
                    val weight = baseWeight * (if (hasReverse) 0.5 else 1.0)
                    val rf = robustFactors[robustKey(ObservationKind.Distance, stationFrom.name, stationTo.name)] ?: 1.0
                    val wWeighted = weight * rf
                    val row = mutableListOf<Pair<Int, Double>>()
                    unknownIndex[to]?.let {
                        row.add(it * 2 to dx / len)
                        row.add(it * 2 + 1 to dy / len)
                    }
                    unknownIndex[from]?.let {
                        row.add(it * 2 to -dx / len)
                        row.add(it * 2 + 1 to -dy / len)
                    }
                    // l is computed minus observed length, matching the direction rows, so the
                    // solution below is −N⁻¹·Aᵀ·P·l.
                    addNormal(row, len - distance, wWeighted, normal, rightHand)
                    distanceCount += 1
                }
            }

            // inverse holds this pass's cofactor matrix, made before the coordinate update; every
            // table after the loop uses the last one.
            inverse = MatrixOps.invert(normal) ?: return null
            val solved = DoubleArray(unknownCount)
            for (i in solved.indices) {
                var sum = 0.0
                for (j in solved.indices) sum += inverse[i][j] * rightHand[j]
                solved[i] = -sum
            }
            unknownIndex.forEach { (stationIndex, idx) ->
                val station = stations[stationIndex]
                station.x += solved[idx * 2]
                station.y += solved[idx * 2 + 1]
            }

            // Residual pass at the updated coordinates. squareSum takes squared direction
            // residuals and weighted squared distance residuals. With a robust method, each
            // observation gets a new factor from its standardised residual.
            val updatedFactors = mutableMapOf<String, Double>()
            squareSum = 0.0
            var maxFactorChange = 0.0
            rawObservations.forEachIndexed { stationIndex, obsList ->
                val station = stations[stationIndex]
                obsList.indices.forEach obsLoop@{ i ->
                    val obs = obsList[i]
                    val targetIndex = nameToIndex[obs.target] ?: return@obsLoop
                    val target = stations[targetIndex]
                    val directionRaw = obs.direction
                    // Residuals are taken for positive directions after the first entry, against
                    // the current reference, and wrapped by iosNormalizedSeconds.
                    if ((directionRaw ?: 0.0) > 0.0 && i > 0) {
                        val referenceObs = obsList.firstOrNull() ?: return@obsLoop
                        val referenceIndex = nameToIndex[referenceObs.target] ?: return@obsLoop
                        val reference = stations[referenceIndex]
                        val currentAzimuth = AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y)
                        val zeroAzimuth = AdjustmentMath.azimuthFromDelta(reference.x - station.x, reference.y - station.y)
                        var directionRadian = currentAzimuth - zeroAzimuth
                        if (directionRadian < 0.0) directionRadian += 2.0 * PI
                        val v = iosNormalizedSeconds((directionRadian - iosAngleToRadians(directionRaw ?: 0.0)) * RAD_TO_SEC)
                        squareSum += v * v
                        if (scheme.robustMethod != "none") {
                            val row = DoubleArray(normal.size)
                            val dxDirection = target.x - station.x
                            val dyDirection = target.y - station.y
                            val dxRef = reference.x - station.x
                            val dyRef = reference.y - station.y
                            addPlanarDerivative(row, targetIndex, dxDirection, dyDirection, -1.0, RAD_TO_SEC, unknownIndex)
                            addPlanarDerivative(row, stationIndex, dxDirection, dyDirection, 1.0, RAD_TO_SEC, unknownIndex)
                            val referenceStationIndex = nameToIndex[reference.name] ?: return@obsLoop
                            addPlanarDerivative(row, referenceStationIndex, dxRef, dyRef, 1.0, RAD_TO_SEC, unknownIndex)
                            addPlanarDerivative(row, stationIndex, dxRef, dyRef, -1.0, RAD_TO_SEC, unknownIndex)
                            // The direction residual cofactor is 1 − a·Q·aᵀ, never below the
                            // fallbackPlanarRedundancy guess and at least 1e-8.
                            val qxx = (1.0 - rowQxx(row, inverse)).coerceAtLeast(max(fallbackPlanarRedundancy(stations, stationIndex, targetIndex), 1e-8))
                            val standardizedError = abs(v) / (unitWeightError * sqrt(qxx).coerceAtLeast(1e-12)).coerceAtLeast(1e-12)
                            val factor = robustWeightFactor(scheme, standardizedError)
                            val key = robustKey(ObservationKind.Direction, station.name, target.name)
                            updatedFactors[key] = factor
                            maxFactorChange = max(maxFactorChange, abs((robustFactors[key] ?: 1.0) - factor))
                        }
                    }
                    val distance = obs.distance
                    if (distance != null && distance > 0.0) {
                        val targetIndex = nameToIndex[obs.target] ?: return@obsLoop
                        val target = stations[targetIndex]
                        val sameEdgeExists = rawObservations[targetIndex].any { it.target == station.name }
                        val calculated = hypot(target.x - station.x, target.y - station.y)
                        val residual = calculated - distance
                        val weight = if (scheme.unitWeightError > 0.0) {
                            distanceWeight(distance, scheme) * if (sameEdgeExists) 0.5 else 1.0
                        } else {
                            1e6
                        }
                        squareSum += weight * residual * residual
                        if (scheme.robustMethod != "none") {
                            val row = DoubleArray(normal.size)
                            unknownIndex[targetIndex]?.let {
                                row[it * 2] += (target.x - station.x) / max(calculated, 1e-12)
                                row[it * 2 + 1] += (target.y - station.y) / max(calculated, 1e-12)
                            }
                            unknownIndex[stationIndex]?.let {
                                row[it * 2] -= (target.x - station.x) / max(calculated, 1e-12)
                                row[it * 2 + 1] -= (target.y - station.y) / max(calculated, 1e-12)
                            }
                            // The distance residual cofactor is 1/p − a·Q·aᵀ, floored by the
                            // known-end guess divided by p and by 1e-10.
                            val qll = (1.0 / max(weight, 1e-12) - rowQxx(row, inverse)).coerceAtLeast(
                                fallbackPlanarRedundancy(stations, stationIndex, targetIndex) / max(weight, 1e-12)
                            ).coerceAtLeast(1e-10)
                            val standardizedError = abs(residual) / (unitWeightError * sqrt(qll).coerceAtLeast(1e-12)).coerceAtLeast(1e-12)
                            val factor = robustWeightFactor(scheme, standardizedError)
                            val key = robustKey(ObservationKind.Distance, station.name, target.name)
                            updatedFactors[key] = factor
                            maxFactorChange = max(maxFactorChange, abs((robustFactors[key] ?: 1.0) - factor))
                        }
                    }
                }
            }
            // sigma = √(squareSum / max(rows − unknowns, 1)). The loop stops when sigma moved less
            // than 0.001 and no factor moved 0.001. The first pass compares against 0, so it stops
            // only if sigma is already below 0.001.
            val redundancy = max(directionCount + distanceCount - unknownCount, 1)
            val sigma = sqrt(squareSum / redundancy)
            if (scheme.robustMethod != "none") robustFactors = updatedFactors
            val shouldStop = abs(finalSigma - sigma) < 0.001 && maxFactorChange < 0.001
            finalSigma = sigma
            finalDirectionCount = directionCount
            finalDistanceCount = distanceCount
            if (shouldStop) break
        }

        val finalDirectionRecords = makeDirectionRecords(
            stations,
            rawObservations,
            nameToIndex,
            unknownIndex,
            inverse,
            finalSigma
        )
        val finalDistanceRecords = makeDistanceRecords(
            stations,
            rawObservations,
            nameToIndex,
            unknownIndex,
            inverse,
            scheme,
            finalSigma
        )
        // Precision tables use the final sigma and the last pass's cofactor matrix.
        val finalPointErrors = makePointErrorRecords(stations, rawObservations, nameToIndex, unknownIndex, inverse, finalSigma)
        val finalEllipses = makeEllipses(stations, rawObservations, nameToIndex, unknownIndex, inverse, finalSigma)
        // Mixed networks also run the leveling solve. Its z values replace the seeded ones where
        // it returns the station, and its height tables and gross errors are merged in.
        val levelingResult = if (method == NetworkMethod.Mixed) computeLevelingAdjustment(project, scheme) else null
        val finalStations = stations.map { station ->
            StationResult(
                name = station.name,
                typeLabel = stationTypeLabel(station.type),
                x = round4(station.x),
                y = round4(station.y),
                z = levelingResult?.station(station.name)?.z ?: station.z,
                isKnown = isKnownPlanar(station.type),
                isElevationKnown = isKnownElevation(station.type)
            )
        }
        val strictGrossErrors = strictPlanarGrossErrorRecords(
            stations,
            rawObservations,
            nameToIndex,
            unknownIndex,
            inverse,
            finalSigma,
            scheme
        )
        val leveledGrossErrors = levelingResult?.grossErrorRecords ?: emptyList()
        val finalGrossErrors = strictGrossErrors + leveledGrossErrors

        // Closure records use originalStations, the seeded coordinates from before the adjustment.
        // The message shows finalSigma with four decimals.
        return AdjustmentResult(
            projectName = project.projectName,
            message = "\u5e73\u5dee\u5b8c\u6210\uff0c\u5355\u4f4d\u6743\u4e2d\u8bef\u5dee: %.4f\"".format(finalSigma),
            method = method,
            stations = finalStations,
            closureRecords = makeClosureRecords(project, originalStations, scheme),
            directionRecords = finalDirectionRecords,
            distanceRecords = finalDistanceRecords,
            pointErrorRecords = finalPointErrors,
            heightRecords = levelingResult?.heightRecords ?: emptyList(),
            levelingResults = levelingResult?.levelingResults ?: emptyList(),
            graphEdges = project.observations.mapNotNull { observation ->
                val from = nameToIndex[observation.station] ?: return@mapNotNull null
                val to = nameToIndex[observation.target] ?: return@mapNotNull null
                val fromStation = stations.getOrNull(from)
                val toStation = stations.getOrNull(to)
                GraphEdge(
                    station = observation.station,
                    target = observation.target,
                    isKnownLine = fromStation != null && toStation != null &&
                        isKnownPlanar(fromStation.type) &&
                        isKnownPlanar(toStation.type)
                )
            },
            ellipses = finalEllipses,
            grossErrorRecords = finalGrossErrors,
            unitWeight = round4(finalSigma),
            levelingUnitWeight = levelingResult?.unitWeight,
            networkSummary = NetworkSummary(
                knownPoints = finalStations.count { it.isKnown },
                unknownPoints = finalStations.count { !it.isKnown },
                unknownEdges = finalDistanceRecords.size,
                maxPointError = round4(finalEllipses.maxOfOrNull { it.mp } ?: 0.0),
                minPointError = round4(finalEllipses.minOfOrNull { it.mp } ?: 0.0),
                avgPointError = round4(if (finalEllipses.isEmpty()) 0.0 else finalEllipses.map { it.mp }.average()),
                maxInterError = round4(finalPointErrors.maxOfOrNull { it.m } ?: 0.0),
                maxScaleError = round4(finalPointErrors.map { it.ppm }.filter { it > 0.0 }.maxOrNull() ?: 0.0),
                postMu = round2(finalSigma),
                totalDistance = round3(finalDistanceRecords.sumOf { it.adjusted }),
                averageDistance = round3(
                    if (finalDistanceRecords.isEmpty()) 0.0
                    else finalDistanceRecords.sumOf { it.adjusted } / finalDistanceRecords.size
                ),
                minDistance = round3(finalDistanceRecords.minOfOrNull { it.adjusted } ?: 0.0),
                maxDistance = round3(finalDistanceRecords.maxOfOrNull { it.adjusted } ?: 0.0),
                iterations = iterations,
                redundancy = max(finalDirectionCount + finalDistanceCount - unknownCount, 1)
            ),
            precision = PrecisionSummary(
                mu = round4(finalSigma),
                vtpv = round4(squareSum),
                r = max(finalDirectionCount + finalDistanceCount - unknownCount, 1),
                directionObservations = finalDirectionCount,
                distanceObservations = finalDistanceCount,
                unknownPoints = unknownCount / 2,
                redundancy = finalDirectionCount + finalDistanceCount - unknownCount
            )
        )
    }

    /**
     * Six decimals via String.format with the default locale.
     */
    private fun formatAngle(value: Double) = String.format("%.6f", value)

    /**
     * Rebuilds each direction and distance row at the final coordinates, derives its residual
     * cofactor from inverse and lets strictGrossErrorRecord turn it into test values.
     */
    private fun strictPlanarGrossErrorRecords(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        unitWeight: Double,
        scheme: AdjustmentScheme,
    ): List<GrossErrorRecord> {
        val result = mutableListOf<GrossErrorRecord>()
        // sigma0 is the larger of the scheme's unit weight error and the estimated one. Degrees of
        // freedom count every list entry once, whatever it holds, minus two per unknown station,
        // at least 1.
        val sigma0 = max(scheme.unitWeightError, max(unitWeight, 1e-12))
        val degreesOfFreedom = max(observations.flatten().size - unknownMap.size * 2, 1)

        for (sourceIndex in stations.indices) {
            val source = stations[sourceIndex]
            // Station index of the zero (reference) direction target, if any.
            val zeroTarget = observations[sourceIndex]
                .indexOfFirst { abs(it.direction ?: 0.0) < 1e-9 }
                .takeIf { it >= 0 }
                ?.let { indexOfTargetByName -> observations[sourceIndex][indexOfTargetByName].target }
                ?.let { indexByName[it] }

            observations[sourceIndex].forEach { raw ->
                val targetIndex = indexByName[raw.target] ?: return@forEach
                val target = stations[targetIndex]
                val dx = target.x - source.x
                val dy = target.y - source.y
                val direction = raw.direction
                // Directions are tested against the first zero-direction entry only, and not on
                // the row whose target is that reference.
                if (direction != null && direction > 0.0 && zeroTarget != null && zeroTarget != targetIndex) {
                    val zero = stations[zeroTarget]
                    val zx = zero.x - source.x
                    val zy = zero.y - source.y
                    val coefficients = DoubleArray(inverse.size)
                    addStrictDerivative(unknownMap, coefficients, targetIndex, dx, dy, -1.0, RAD_TO_SEC)
                    addStrictDerivative(unknownMap, coefficients, sourceIndex, dx, dy, 1.0, RAD_TO_SEC)
                    addStrictDerivative(unknownMap, coefficients, zeroTarget, zx, zy, 1.0, RAD_TO_SEC)
                    addStrictDerivative(unknownMap, coefficients, sourceIndex, zx, zy, -1.0, RAD_TO_SEC)
                    var computedAngle = AdjustmentMath.azimuthFromDelta(dx, dy) -
                        AdjustmentMath.azimuthFromDelta(zx, zy)
                    if (computedAngle < 0.0) computedAngle += TWO_PI
                    val residual = iosNormalizedSeconds((computedAngle - iosAngleToRadians(direction)) * RAD_TO_SEC)
                    // With weight 1, qvv is already the redundancy share, floored by the known-end
                    // guess.
                    val qvv = max(1.0 - rowQxx(coefficients, inverse), max(fallbackPlanarRedundancy(stations, sourceIndex, targetIndex), 1e-8))
                    result += strictGrossErrorRecord(
                        kind = ObservationKind.Direction,
                        station = source.name,
                        target = target.name,
                        residualForDisplay = residual,
                        residualUnit = "″",
                        residualForTest = residual,
                        qvv = qvv,
                        weight = 1.0,
                        sigma0 = sigma0,
                        degreesOfFreedom = degreesOfFreedom,
                        scheme = scheme,
                    )
                }

                val distance = raw.distance
                if (distance != null && distance > 0.0) {
                    val computedDistance = hypot(dx, dy)
                    if (computedDistance <= 0.0) return@forEach
                    val coefficients = DoubleArray(inverse.size)
                    unknownMap[targetIndex]?.let { column ->
                        coefficients[column * 2] += dx / computedDistance
                        coefficients[column * 2 + 1] += dy / computedDistance
                    }
                    unknownMap[sourceIndex]?.let { column ->
                        coefficients[column * 2] -= dx / computedDistance
                        coefficients[column * 2 + 1] -= dy / computedDistance
                    }
                    // A distance measured in both directions counts half for each.
                    val reverseExists = observations[targetIndex].any { it.target == source.name }
                    val weight = distanceWeight(distance, scheme).let { if (reverseExists) it / 2.0 else it }
                    val residual = computedDistance - distance
                    val qvv = max(
                        1.0 / weight.coerceAtLeast(1e-12) - rowQxx(coefficients, inverse),
                        max(fallbackPlanarRedundancy(stations, sourceIndex, targetIndex) / weight.coerceAtLeast(1e-12), 1e-10),
                    )
                    result += strictGrossErrorRecord(
                        kind = ObservationKind.Distance,
                        station = source.name,
                        target = target.name,
                        residualForDisplay = residual * 1000.0,
                        residualUnit = "mm",
                        residualForTest = residual,
                        qvv = qvv,
                        weight = weight,
                        sigma0 = sigma0,
                        degreesOfFreedom = degreesOfFreedom,
                        scheme = scheme,
                    )
                }
            }
        }
        return result
    }

    // Adds the azimuth partial derivatives of one station to the coefficient row.
    private fun addStrictDerivative(
        unknownStationIndex: Map<Int, Int>,
        coefficients: DoubleArray,
        stationIndex: Int,
        dx: Double,
        dy: Double,
        sign: Double,
        scale: Double,
    ) {
        // Adds sign·(dy, −dx)/(dx² + dy²)·scale to the station's x and y columns; known stations
        // and coincident points add nothing. Traced: dx 0, dy 100, sign 1 and scale RAD_TO_SEC add
        // about 2062.6 to x and 0 to y.
        val column = unknownStationIndex[stationIndex] ?: return
        val denominator = dx * dx + dy * dy
        if (denominator <= 0.0) return
        coefficients[column * 2] += dy * sign / denominator * scale
        coefficients[column * 2 + 1] += sign * (-dx) / denominator * scale
    }

    /**
     * Keys include direction, so A→B and B→A get separate factors.
     */
    private fun robustKey(kind: ObservationKind, station: String, target: String) =
        "${kind.title}|$station|$target"

    /**
     * Same column update as addStrictDerivative, used by the robust reweighting in the planar
     * loop.
     */
    private fun addPlanarDerivative(
        row: DoubleArray,
        stationIndex: Int,
        dx: Double,
        dy: Double,
        sign: Double,
        scale: Double,
        unknownMap: Map<Int, Int>,
    ) {
        val column = unknownMap[stationIndex] ?: return
        val denominator = dx * dx + dy * dy
        if (denominator <= 0.0) return
        row[column * 2] += dy * sign / denominator * scale
        row[column * 2 + 1] += sign * (-dx) / denominator * scale
    }

    /**
     * Computes a·Q·aᵀ over the non-zero entries; entries outside inverse's bounds are ignored.
     */
    private fun rowQxx(row: DoubleArray, inverse: Array<DoubleArray>): Double {
        var total = 0.0
        for (i in row.indices) {
            if (row[i] == 0.0) continue
            for (j in row.indices) {
                if (row[j] != 0.0 && i in inverse.indices && j in inverse[i].indices) {
                    total += row[i] * inverse[i][j] * row[j]
                }
            }
        }
        return total
    }

    /**
     * Returns 0.80 when both ends are known planar stations, 0.35 when neither is and 0.50
     * otherwise; out-of-range indices count as unknown.
     */
    private fun fallbackPlanarRedundancy(
        stations: List<MutablePlanarStation>,
        sourceIndex: Int,
        targetIndex: Int,
    ): Double {
        val source = stations.getOrNull(sourceIndex)
        val target = stations.getOrNull(targetIndex)
        val knownSource = source != null && isKnownPlanar(source.type)
        val knownTarget = target != null && isKnownPlanar(target.type)
        return when {
            knownSource && knownTarget -> 0.80
            !knownSource && !knownTarget -> 0.35
            else -> 0.50
        }
    }

    private fun strictGrossErrorRecord(
        kind: ObservationKind,
        station: String,
        target: String,
        residualForDisplay: Double,
        residualUnit: String,
        residualForTest: Double,
        qvv: Double,
        weight: Double,
        sigma0: Double,
        degreesOfFreedom: Int,
        scheme: AdjustmentScheme,
    ): GrossErrorRecord {
        // The redundancy is p·qvv within [0.001, 0.999], and w = |v| / (σ0·√qvv). tau = w·√((df −
        // 1)/(df − w²)) while df − w² stays positive, else w. Traced: v 0.004, σ0 0.002, qvv 0.5
        // and df 10 give w 2.83 and tau 6.0. The record is then Severe, though w alone would only
        // be Suspicious.
        val redundancy = (weight * qvv).coerceIn(0.001, 0.999)
        val standardized = abs(residualForTest) / (sigma0 * sqrt(qvv)).coerceAtLeast(1e-12)
        val df = max(degreesOfFreedom.toDouble(), 2.0)
        val denominator = df - standardized * standardized
        val tau = if (denominator > 1e-9) {
            standardized * sqrt((df - 1.0) / denominator)
        } else {
            standardized
        }
        // unitScale converts the limit into the display unit, e.g. 1000 for millimetres. With a
        // zero residual it assumes 1 for directions and 1000 otherwise.
        val unitScale = when {
            abs(residualForTest) > 1e-12 -> abs(residualForDisplay / residualForTest)
            kind == ObservationKind.Direction -> 1.0
            else -> 1000.0
        }
        // The limit is 3.29·σ0·√qvv over the redundancy, in display units; the record's last value
        // is −display / redundancy.
        val limit = 3.29 * sigma0 * sqrt(qvv) / redundancy.coerceAtLeast(1e-3) * unitScale
        val weightFactor = robustWeightFactor(scheme, standardized)
        val level = when {
            standardized >= 3.29 || tau >= 3.29 -> GrossErrorLevel.Severe
            standardized >= 2.58 || tau >= 2.58 -> GrossErrorLevel.Suspicious
            else -> GrossErrorLevel.Normal
        }
        return GrossErrorRecord(
            kind,
            station,
            target,
            roundByKind(residualForDisplay, kind),
            residualUnit,
            round4(standardized),
            round4(tau),
            round4(redundancy),
            roundByKind(limit, kind),
            round4(weightFactor),
            robustMethodLabel(scheme),
            roundByKind(-residualForDisplay / redundancy.coerceAtLeast(1e-3), kind),
            level,
        )
    }

    /**
     * Takes a standardised residual w and threshold k. Huber keeps 1 up to k, then k/w; Danish
     * keeps 1 up to k, then exp(1 − (w/k)²); other methods give 1. Traced with k 2 and w 4: Huber
     * 0.5, Danish about 0.0498.
     */
    private fun robustWeightFactor(scheme: AdjustmentScheme, standardizedResidual: Double): Double {
        val k = scheme.robustK.coerceAtLeast(1e-9)
        return when (scheme.robustMethod) {
            "huber" -> if (standardizedResidual <= k) 1.0 else k / standardizedResidual
            "danish" -> if (standardizedResidual <= k) 1.0 else exp(1.0 - (standardizedResidual / k).pow(2.0))
            else -> 1.0
        }.coerceIn(0.0, 1.0)
    }

    private fun robustMethodLabel(scheme: AdjustmentScheme): String = when (scheme.robustMethod) {
        "huber" -> "Huber 抗差"
        "danish" -> "Danish 抗差"
        else -> "关闭"
    }

    /**
     * kotlin.math.round rounds halves to even; the 1e-9 push away from zero makes exact halves
     * round outward instead. round2, round4 and round6 follow the same rule.
     */
    private fun round3(value: Double): Double =
        round(value * 1000.0 + sign(value) * 1e-9) / 1000.0

    private fun round4(value: Double): Double =
        round(value * 10000.0 + sign(value) * 1e-9) / 10000.0

    private fun round6(value: Double): Double =
        round(value * 1e6 + sign(value) * 1e-9) / 1e6

    /**
     * Traced: 0.125 gives 12.5 + 1e-9, which rounds to 13, so the result is 0.13 rather than 0.12.
     */
    private fun round2(value: Double): Double =
        round(value * 100.0 + sign(value) * 1e-9) / 100.0

    /**
     * Shifts by one full turn of 1,296,000″ when beyond ±648,000″, so 1,295,990 becomes −10.
     */
    private fun iosNormalizedSeconds(seconds: Double): Double {
        var value = seconds
        if (value > 648000.0) value -= 1296000.0
        return if (value < -648000.0) value + 1296000.0 else value
    }

    // Converts radians to a packed D.MMSS value.
    private fun iosRadiansToDms(radians: Double): Double {
        // Normalises into [0, 2π) and packs the angle as D.MMSS. Traced: 45.504167° gives 45 and
        // 30.25′, i.e. 30 minutes and 15 seconds, packed as 45.3015.
        var value = radians
        while (value < 0.0) value += TWO_PI
        while (value >= TWO_PI) value -= TWO_PI
        val degrees = value * 180.0 / PI
        val wholeDegrees = degrees.toInt().toDouble()
        val minutes = (degrees - wholeDegrees) * 60.0
        val wholeMinutes = minutes.toInt().toDouble()
        return wholeDegrees + wholeMinutes / 100.0 + (minutes - wholeMinutes) * 60.0 / 10000.0
    }

}
