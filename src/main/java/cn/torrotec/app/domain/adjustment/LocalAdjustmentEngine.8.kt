package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.DistanceRecord
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

class LocalAdjustmentEngine {

    // Whether a ray from (x, y) towards +y crosses the segment p1-p2; an endpoint on the ray toggles the result.
    private fun iosIsCross(x: Double, y: Double, p1: Pair<Double, Double>, p2: Pair<Double, Double>): Boolean {
        // A negative product means x lies outside the segment's x span; a segment lying wholly at
        // or below y cannot be hit either.
        if (((p1.first - x) * (x - p2.first) < 0.0) || ((p1.second <= y) && (p2.second <= y))) {
            return false
        }
        val crossesRightEdge = if (
            (p1.second > y) && (p2.second > y)
        ) {
            true
        } else {
            // A vertical segment never counts as crossing here, which also keeps the slope
            // division below from dividing by zero.
            p2.first != p1.first &&
                p1.second + (x - p1.first) * (p2.second - p1.second) / (p2.first - p1.first) > y
        }
        var result = crossesRightEdge
        if ((p1.first == x) || (p2.first == x)) {
            // When the segment touches the ray's x at an endpoint, the result flips only if the
            // other endpoint lies at or right of x, so a vertex shared by two edges is counted
            // once.
            if ((p1.first + p2.first) >= 2.0 * x) {
                result = !result
            }
        }
        return result
    }

    // Floyd-Warshall over the connection graph: hop counts and predecessor indices.
    private fun iosAllPairsShortestPaths(conn: List<List<Boolean>>): ClosurePaths {
        val n = conn.size
        // Sentinel for no edge; adding two sentinels (199998) still fits in an Int, so the
        // comparison below cannot overflow.
        val unreachableCost = 99999
        val dist = Array(n) { i -> IntArray(n) { j -> if (i == j) 0 else if (conn[i][j]) 1 else unreachableCost } }
        // next[i][j] holds the predecessor of j on the path from i, so a path is rebuilt backwards
        // from j; it starts as i for a direct hop.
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

    private fun grossRecord(
        kind: ObservationKind,
        station: String,
        target: String,
        residual: Double,
        unit: String,
        sigma: Double,
        redundancy: Double
    ): GrossErrorRecord {
        // Clamping keeps sqrt(r) above zero; the 0.001 floor also covers a zero sigma.
        val safeR = redundancy.coerceIn(0.05, 0.95)
        // Example: residual 5, sigma 2, r 0.25 gives 5 / (0.5 * 2) = 5, which is Severe; critical
        // is then 3.29 * 2 / 0.5 = 13.16.
        val test = abs(residual) / (sqrt(safeR) * sigma).coerceAtLeast(0.001)
        val level = when {
            test >= 4.42 -> GrossErrorLevel.Severe
            test >= 3.29 -> GrossErrorLevel.Suspicious
            else -> GrossErrorLevel.Normal
        }
        val critical = 3.29 * sigma / sqrt(safeR)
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

    private fun approximateRedundancy(
        station: String,
        target: String,
        stationKnown: Boolean,
        targetKnown: Boolean
    ): Double {
        return when {
            // Redundancy depends only on how many ends are known; a blank station gets the same
            // 0.35 as any other.
            stationKnown && targetKnown -> 0.85
            stationKnown || targetKnown -> 0.55
            station.isBlank() -> 0.35
            else -> 0.35
        }
    }

    private fun distanceSigmaMillimeters(
        record: DistanceRecord,
        scheme: AdjustmentScheme
    ): Double {
        // A fixed method with a non-positive edge error falls through to the EDM formula.
        if (scheme.edgeWeightMethod == "fixed" && scheme.edgeMeanError > 0) {
            return scheme.edgeMeanError.coerceAtLeast(0.001)
        }
        val edmFixed = scheme.edmFixedError.coerceAtLeast(0.0)
        // Example: fixed 2, proportional 2, observed 1500 gives a proportional part of 3 and
        // sqrt(4 + 9) ≈ 3.606.
        val edmPropPart = scheme.edmPropError.coerceAtLeast(0.0) * record.observed.coerceAtLeast(0.0) / 1000.0
        return sqrt(edmFixed * edmFixed + edmPropPart * edmPropPart).coerceAtLeast(0.001)
    }

    private fun levelingLimit(grade: String): Double {
        // Unrecognised grades get 20.0, the same as H2.
        return when (AdjustmentScheme.normalizedLevelingGrade(grade)) {
            "H0" -> 4.0
            "H1" -> 12.0
            "H2" -> 20.0
            "H3" -> 30.0
            "H4" -> 35.0
            "H5" -> 2.0
            else -> 20.0
        }
    }

    private fun roundByKind(value: Double, kind: ObservationKind): Double {
        return if (kind == ObservationKind.Direction) round2(value) else round3(value)
    }

    private fun computedDistance(from: RawStation?, to: RawStation?): Double? {
        val fromX = from?.x ?: return null
        val fromY = from.y ?: return null
        val toX = to?.x ?: return null
        val toY = to.y ?: return null
        val dx = toX - fromX
        val dy = toY - fromY
        return hypot(dx, dy)
    }

    private fun computedAzimuth(from: RawStation?, to: RawStation?): Double? {
        val fromX = from?.x ?: return null
        val fromY = from.y ?: return null
        val toX = to?.x ?: return null
        val toY = to.y ?: return null
        val dx = toX - fromX
        val dy = toY - fromY
        return iosRadiansToDms(AdjustmentMath.azimuthFromDelta(dx, dy))
    }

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
        // A non-fixed station with either coordinate 0 or missing is reset to (0, 0), so later
        // code can treat zero as unknown.
        user@ for (i in 0 until stations.size) {
            if (isKnownPlanar(stations[i].type)) continue@user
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
        val known = stations.map {
            isKnownPlanar(it.type) || ((it.x ?: 0.0) != 0.0 && (it.y ?: 0.0) != 0.0)
        }.toMutableList()
        // Snapshot taken before the solvers update known.
        val anchor = known.toList()

        iosPropagateHeights(stations, observations, indexByName)

        // A zero direction or distance counts as absent; only observations whose station name
        // resolves are checked here.
        val hasDir = stationObs.flatten().any { (it.direction ?: 0.0) != 0.0 }
        val hasDist = stationObs.flatten().any { (it.distance ?: 0.0) != 0.0 }
        val hasHeight = observations.any { (it.height ?: 0.0) != 0.0 }

        when {
            // && binds tighter than ||: mixed when both directions and distances exist, or heights
            // with either.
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
                // With heights only, unknown stations that have z are placed at (0, 0).
                for (i in stations.indices) {
                    if (!known[i] && stations[i].z != null) {
                        stations[i].x = 0.0
                        stations[i].y = 0.0
                    }
                }
            }
        }

        iosFillMissingCoordinates(stations)

        // Stations still missing x or y are left out of the result.
        return stations
            .filter { it.x != null && it.y != null }
            .associate {
                it.name to PlanarSeedCoordinate(it.x ?: 0.0, it.y ?: 0.0, it.z)
            }
    }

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

    private fun iosConnectionMatrix(
        stationObs: List<List<IosEngineObservation>>,
        indexByName: Map<String, Int>
    ): List<List<Boolean>> {
        val conn = MutableList(stationObs.size) { MutableList(stationObs.size) { false } }
        for (row in stationObs.indices) {
            for (obs in stationObs[row]) {
                // Targets not in the station list are skipped; links are stored both ways, so the
                // matrix is symmetric.
                val col = indexByName[obs.target] ?: continue
                conn[row][col] = true
                conn[col][row] = true
            }
        }
        return conn
    }

    private fun iosPosition(
        stationObs: List<List<IosEngineObservation>>,
        stationIndex: Int,
        observationIndex: Int,
        indexByName: Map<String, Int>
    ): Int {
        // -1 covers an out-of-range index and a target name that does not resolve.
        if (stationIndex < 0 || stationIndex >= stationObs.size ||
            observationIndex < 0 || observationIndex >= stationObs[stationIndex].size
        ) return -1
        return indexByName[stationObs[stationIndex][observationIndex].target] ?: -1
    }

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
        if (k < 0 || k1 < 0 || k2 < 0) return -1.0
        // With all three points known, the angle comes from coordinates: azimuth k to k1 minus
        // azimuth k to k2, wrapped into [0, 2π).
        if (isKnownPlanar(stations[k].type) && isKnownPlanar(stations[k1].type) && isKnownPlanar(stations[k2].type)) {
            val k1x = stations[k].x ?: return -1.0
            val k1y = stations[k].y ?: return -1.0
            val k2x = stations[k1].x ?: return -1.0
            val k2y = stations[k1].y ?: return -1.0
            val k3x = stations[k2].x ?: return -1.0
            val k3y = stations[k2].y ?: return -1.0
            val alpha = AdjustmentMath.azimuthFromDelta(k2x - k1x, k2y - k1y) -
                AdjustmentMath.azimuthFromDelta(k3x - k1x, k3y - k1y)
            return if (alpha < 0.0) alpha + 2.0 * PI else alpha
        }

        val obsList = stationObs[k]
        val limit = obsList.size

        // -999 marks a target with no observation; a direction of 0 still counts as observed.
        var angleKK1 = -999.0
        var angleKK2 = -999.0
        var standPoint = -1
        var maxAngle = -1.0e12

        for (i in 0 until limit) {
            val pos = iosPosition(stationObs, k, i, indexByName)
            val angle = obsList[i].direction ?: 0.0
            if (pos == k1) angleKK1 = angle
            if (pos == k2) angleKK2 = angle
            // standPoint ends as the last known target with a positive direction in list order,
            // not the largest direction.
            if (pos >= 0 && isKnownPlanar(stations[pos].type) && angle > 0.0) {
                standPoint = pos
                maxAngle = angle
            }
        }

        // Both directions being 0 gives no usable angle.
        if (angleKK1 == 0.0 && angleKK2 == 0.0) return -1.0

        if (angleKK1 > -999.0 && angleKK2 > -999.0) {
            var theta = iosAngleToRadians(angleKK1) - iosAngleToRadians(angleKK2)
            if (theta < 0.0) theta += 2.0 * PI
            return theta
        }

        val resolvedK1 = if (isKnownPlanar(stations[k1].type)) k1 else -1
        // If k2 is not a known point, the known k1 is used in its place; -1 if neither is known.
        val resolvedK2 = if (isKnownPlanar(stations[k2].type)) k2 else resolvedK1
        val stand = standPoint

        if (resolvedK2 < 0 || stand < 0) return -1.0

        val standx = stations[stand].x ?: return -1.0
        val standy = stations[stand].y ?: return -1.0
        val kx = stations[k].x ?: return -1.0
        val ky = stations[k].y ?: return -1.0
        val k2x = stations[resolvedK2].x ?: return -1.0
        val k2y = stations[resolvedK2].y ?: return -1.0

        var alpha = AdjustmentMath.azimuthFromDelta(standx - kx, standy - ky) -
            AdjustmentMath.azimuthFromDelta(k2x - kx, k2y - ky)
        if (alpha < 0.0) alpha += 2.0 * PI

        val theta = iosAngleToRadians(maxAngle)
        return if (theta > alpha) theta - alpha else theta + alpha
    }

}
