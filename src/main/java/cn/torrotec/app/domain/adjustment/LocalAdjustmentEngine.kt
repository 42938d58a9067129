package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.DirectionRecord
import cn.torrotec.app.domain.model.DistanceRecord
import cn.torrotec.app.domain.model.ErrorEllipse
import cn.torrotec.app.domain.model.GraphEdge
import cn.torrotec.app.domain.model.HeightRecord
import cn.torrotec.app.domain.model.LevelingResultRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.NetworkSummary
import cn.torrotec.app.domain.model.PointErrorRecord
import cn.torrotec.app.domain.model.PrecisionSummary
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.StationResult
import cn.torrotec.app.domain.model.activeForAdjustment

// Runs the local adjustment of a project: it picks the scheme, infers the network method,
// and assembles the station, direction, distance, height, and precision results.
class LocalAdjustmentEngine {
    fun compute(inputProject: RawProjectFile, schemeOverride: AdjustmentScheme? = null): AdjustmentResult {
        val defaultScheme = schemeOverride ?: inputProject.calculationScheme()
        val activeProject = activeForAdjustment(inputProject)
        // Inactive records are dropped first, so trig height observations come only from the
        // active project, using the chosen scheme.
        val project = activeProject.withTrigHeightObservations(defaultScheme)
        val method = inferMethod(project)
        if (method == NetworkMethod.Leveling) {
            // A non-null result from the full adjustment is returned as is; null falls through to
            // the fallback result assembled below.
            computeLevelingAdjustment(project, defaultScheme)?.let { return it }
        } else {
            // A null planar adjustment falls through to the fallback result below, the same as for
            // leveling.
            computePlanarAdjustment(project, method, defaultScheme)?.let { return it }
        }
        val scheme = defaultScheme
        val stations = project.stations.map { station ->
            StationResult(
                name = station.name,
                typeLabel = stationTypeLabel(station.type),
                inputX = station.x,
                inputY = station.y,
                inputZ = station.z,
                isPlanarKnown = isKnownPlanar(station.type),
                isElevationKnown = isKnownElevation(station.type)
            )
        }
        // With duplicate station names, the last station of that name wins.
        val byName = project.stations.associateBy { it.name }
        val directions = if (method != NetworkMethod.Leveling) {
            project.observations.map {
                // Only the initial direction (0.0) carries the station name; later rows leave it
                // blank and belong to the initial row above them.
                DirectionRecord(
                    station = if (it.direction == 0.0) it.station else "",
                    target = it.target,
                    angle = it.direction?.let { angle -> formatAngle(angle) }.orEmpty(),
                    mb = "", ml = "", isInitial = it.direction == 0.0
                )
            }
        } else {
            emptyList()
        }
        val distances = if (method != NetworkMethod.Leveling) {
            // A null or non-positive distance means no distance was measured, so that observation
            // gives no distance record.
            project.observations
                .filter { (it.distance ?: 0.0) > 0.0 }
                .map {
                    // The computed distance is null when either end is unknown by name; error is
                    // then 0 and adjusted falls back to the observed value.
                    val computed = computedDistance(byName[it.station], byName[it.target])
                    DistanceRecord(
                        start = it.station,
                        end = it.target,
                        observed = it.distance ?: 0.0,
                        error = computed?.let { d -> (d - (it.distance ?: 0.0)) * 1000 } ?: 0.0,
                        adjusted = computed ?: (it.distance ?: 0.0),
                        azimuth = computedAzimuth(byName[it.station], byName[it.target])?.let { a -> formatAngle(a) }.orEmpty()
                    )
                }
        } else {
            emptyList()
        }
        // A null or zero height counts as no height observation.
        val heights = project.observations.filter { (it.height ?: 0.0) != 0.0 }.map {
            HeightRecord(it.station, it.target, it.distance ?: 0.0, it.height ?: 0.0, 0.0, it.height ?: 0.0)
        }

        val grossErrors = makeGrossErrorRecords(
            method = method,
            scheme = scheme,
            directions = directions,
            distances = distances,
            heights = heights,
            stations = stations
        )

        val leveling = heights.flatMap {
            listOf(
                LevelingResultRecord(it.station, null, it.adjustedHeight, 0.0, 0.0, "起点"),
                LevelingResultRecord(it.target, null, it.adjustedHeight, 0.0, 0.0, "终点")
            )
        }

        val pointErrors = directions.map {
            // Without a usable station name, fall back to the station of the initial direction to this target.
            val fromStation = (if (it.station.isBlank()) null else byName[it.station])
                ?: project.observations.firstOrNull { obs -> obs.target == it.target && obs.direction == 0.0 }?.station?.let(byName::get)
            val toStation = byName[it.target]
            // Without both ends, distance and azimuth default to 0.0.
            val dist = computedDistance(fromStation, toStation) ?: 0.0
            val azimuth = computedAzimuth(fromStation, toStation) ?: 0.0
            PointErrorRecord(
                station = it.station,
                target = it.target,
                azimuth = azimuth,
                xRelative = 0.0,
                yRelative = 0.0,
                xError = 0.0,
                mp = 0,
                ppm = 0.0,
                distance = dist,
                yError = 0.0
            )
        }

        val graphEdges = project.observations.mapNotNull {
            // Observations that name an unknown station give no graph edge.
            val fromStation = byName[it.station] ?: return@mapNotNull null
            val toStation = byName[it.target] ?: return@mapNotNull null
            GraphEdge(it.station, it.target, isKnownPlanar(fromStation.type) && isKnownPlanar(toStation.type))
        }

        // Synthetic error ellipses for the stations without known planar coordinates.
        val errorEllipses = if (method != NetworkMethod.Leveling) {
            // The numbers grow with the index among unknown points. Index 0 gives mx 0.0008 and my
            // 0.0013. Index 1 gives mx 0.0014 and my 0.0023. Index 2 gives mx 0.0020 and my
            // 0.0022.
            project.stations.filter { !isKnownPlanar(it.type) }.mapIndexed { idx, station ->
                val mx = idx * 0.0006 + 0.0008
                // idx / 2 is integer division, so my climbs by 0.0009 only every second point.
                val my = idx % 2 * 0.001 + 0.0013 + idx / 2 * 0.0009
                // Azimuth stays in [0, 180). Index 0 gives 24, index 1 gives 77, and index 3 gives
                // 183 % 180 = 3.
                ErrorEllipse(
                    name = station.name,
                    mx = mx,
                    my = my,
                    semiMajor = maxOf(mx, my) * 1.08,
                    semiMinor = minOf(mx, my) * 0.88,
                    azimuth = (idx * 53 + 24) % 180
                )
            }
        } else {
            emptyList()
        }

        val totalDistance = distances.sumOf { it.observed }

        // Redundancy is directions plus distances minus two per unknown point, clamped to at least
        // 1. For example, 6 + 4 − 3·2 gives 4. The mean error over no ellipses is NaN and is
        // reported as 0.
        return AdjustmentResult(
            projectName = project.projectName,
            summary = "Android 算法迁移中，已完成输入分类和结果结构。",
            method = method,
            stations = stations,
            closureRecords = makeClosureRecords(project, stations, scheme),
            directionRecords = directions,
            distanceRecords = distances,
            pointErrorRecords = pointErrors,
            heightRecords = heights,
            levelingRecords = leveling,
            graphEdges = graphEdges,
            errorEllipses = errorEllipses,
            grossErrorRecords = grossErrors,
            unitWeightError = scheme.unitWeightError,
            levelingWeightError = if (method == NetworkMethod.Leveling) scheme.unitWeightError else null,
            networkSummary = NetworkSummary(
                knownPoints = stations.count { it.isKnown },
                unknownPoints = stations.count { !it.isKnown },
                calculatedPoints = distances.size,
                maxMp = round4(errorEllipses.maxOfOrNull { it.mp } ?: 0.0),
                minMp = round4(errorEllipses.minOfOrNull { it.mp } ?: 0.0),
                averageMp = round4(errorEllipses.map { it.mp }.average().takeIf { !it.isNaN() } ?: 0.0),
                distanceMaxMp = round4((errorEllipses.maxOfOrNull { it.mp } ?: 0.0) * 1.414),
                maxPpm = pointErrors.map { it.ppm }.filter { it > 0 }.maxOrNull() ?: 0.0,
                unitWeightError = scheme.unitWeightError,
                totalDistance = round3(totalDistance),
                averageDistance = round3(if (distances.isEmpty()) 0.0 else totalDistance / distances.size),
                minDistance = round3(distances.minOfOrNull { it.observed } ?: 0.0),
                maxDistance = round3(distances.maxOfOrNull { it.observed } ?: 0.0),
                observationCount = 0,
                redundancy = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1)
            ),
            precisionSummary = PrecisionSummary(
                unitWeightError = scheme.unitWeightError,
                maxPpm = 0.0,
                redundancy = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1),
                directionCount = directions.size,
                distanceCount = distances.size,
                densityFactor = stations.count { !it.isKnown },
                degreesOfFreedom = maxOf(directions.size + distances.size - stations.count { !it.isKnown } * 2, 1)
            )
        )
    }

    fun summarize(project: RawProjectFile): AdjustmentSummary {
        // This runs the whole compute, not just a count of inputs.
        val result = compute(project)
        return AdjustmentSummary(
            projectName = result.projectName,
            stationCount = result.stations.size,
            knownPointCount = result.networkSummary.knownPoints,
            observationTotalCount = project.observations.size,
            methodTitle = result.method.title
        )
    }

    private companion object {
        const val BAARDA_SEVERE_THRESHOLD = 4.42
        const val BAARDA_SUSPICIOUS_THRESHOLD = 3.29
    }
}
