package cn.torrotec.app.domain.adjustment

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object LocalAdjustmentEngine {
    /** 附合路线角度闭合差及限差，首尾各需两个已知平面点 */
    private fun iosComputeAccordError(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        points: List<String>,
        indexByName: Map<String, Int>,
        mLimit: Double,
        mo: Double
    ): ClosureLimit? {
        val n = points.size
        if (n < 4) return null
        val x = DoubleArray(4)
        val y = DoubleArray(4)
        var gotCoord = 0
        var beginAngle = 0.0
        for (j in 0 until n) {
            // The first two and last two points must all be known planar points. Their coordinates
            // fill x/y in order: 0–1 start the line and 2–3 close it.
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
                    // This turns the forward azimuth into the next leg's azimuth by adding or
                    // subtracting π, then wraps it into [0, 2π). For example, 3.5 + π minus 2π
                    // gives 0.36.
                    beginAngle = if (beginAngle > Math.PI) beginAngle - Math.PI else beginAngle + Math.PI
                    if (beginAngle >= 6.283185307179586) beginAngle -= 6.283185307179586
                }
                in 2..(n - 2) -> {
                    val st = indexByName[points[j]] ?: return null
                    val from = indexByName[points[j - 1]] ?: return null
                    val to = indexByName[points[j + 1]] ?: return null
                    val angle = iosGetAngle(st, to, from, stations, stationObs, indexByName)
                    if (angle < 0) return null
                    beginAngle += angle
                    beginAngle = if (beginAngle > Math.PI) beginAngle - Math.PI else beginAngle + Math.PI
                    if (beginAngle >= 6.283185307179586) beginAngle -= 6.283185307179586
                }
            }
        }
        if (gotCoord != 4) return null
        val endAngle = AdjustmentMath.azimuthFromDelta(x[3] - x[2], y[3] - y[2])
        // Truncating the difference to ±6 catches azimuths on either side of north, since 2π is
        // about 6.28. For example, end 6.27 and begin 0.01 give 6.26, which becomes 6, so begin
        // gains 2π before the misclosure is taken.
        val rawDiff = (endAngle - beginAngle).toInt()
        if (rawDiff == 6) beginAngle += 6.283185307179586
        if (rawDiff == -6) beginAngle -= 6.283185307179586
        // 206264.806… is arc seconds per radian.
        val actual = (beginAngle - endAngle) * 206264.80624709636
        // The limit scales with the n - 2 measured angles. For example, mLimit 2, mo 5 and 9
        // angles give 30″.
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
        if (knownPlanarCount <= 0 || points.size < 3) return null
        val n = points.size
        var sides = 0
        var lastKnown = 0
        var mid = 0
        var located = false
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
        // With exactly two adjacent known points, the ring is rotated so that the pair comes
        // first, then the pair is appended again. This lets the connecting-traverse check see two
        // known points at each end.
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
            var angle = iosGetAngle(st, to, from, stations, stationObs, indexByName)
            // Zero angles are rejected here, while the connecting traverse only rejects negatives.
            if (angle <= 0) return null
            sumAngle += angle
        }
        // The sum of interior angles is (n-2)π and of exterior angles is (n+2)π. For example, a
        // quadrilateral summing near 2π is below 4π, so interior is assumed.
        val error = if (sumAngle < n * Math.PI) n - 2.0 else n + 2.0
        var angle = (error * Math.PI - sumAngle) * 206264.80624709636
        // 648000″ is 180° and 1296000″ is 360°; this folds a misclosure back into ±648000″.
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
        if (knownHeightCount <= 0) return null
        var sum = 0.0
        var dist = 0.0
        for (j in points.indices) {
            val first = points[j]
            val second = if (j == points.lastIndex) points[0] else points[j + 1]
            val h = iosGetHeight(first, second, stations, stationObs, indexByName) ?: return null
            sum += h
            // A missing distance (-999) is clamped to 0 instead of failing. Legs between known
            // points add 0 because inclusiveStart is false.
            dist += iosGetDistance(first, second, stations, stationObs, indexByName, false).coerceAtLeast(0.0) / 1000.0
        }
        // Metres become millimetres. For example, levelM 20 with 4 km gives a limit of 40.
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
        if (points.size < 2) return null
        val startIndex = indexByName[points.first()] ?: return null
        val endIndex = indexByName[points.last()] ?: return null
        val startHeight = stations[startIndex].z ?: return null
        val endHeight = stations[endIndex].z ?: return null
        var hMe = 0.0
        var distMe = 0.0
        for (j in 0 until points.size - 1) {
            hMe += iosGetHeight(points[j], points[j + 1], stations, stationObs, indexByName) ?: return null
            // Unlike the closed loop, any missing leg distance here aborts the whole check.
            distMe += iosGetDistance(points[j], points[j + 1], stations, stationObs, indexByName, false).takeIf { it >= 0 }
                ?.let { it / 1000.0 } ?: return null
        }
        val limit = levelM[levelTypeIndex] * sqrt(distMe)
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
        val n = points.size
        if (n < 3) return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0)
        val indices = points.map { indexByName[it] ?: return CoordClosure(0.0, 0.0, 0.0, 0.0, 0, 0.0) }
        // accumulatedAngle is in arc seconds. It is negated and spread evenly, so +10″ over 5
        // angles gives -2″ per angle.
        val angleErrorRadians = -accumulatedAngle / 206264.80624709636 / n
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
            var length = iosGetDistance(points[j], next, stations, stationObs, indexByName, true)
            // With no observed distance, the leg length falls back to the inverse from
            // coordinates.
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
            angle += angleErrorRadians
            azimuth += angle
            azimuth = if (azimuth > Math.PI) azimuth - Math.PI else azimuth + Math.PI
            if (azimuth >= 6.283185307179586) azimuth -= 6.283185307179586
            distance += length
            dx += cos(azimuth) * length
            dy += sin(azimuth) * length
        }
        // The loop starts from azimuth 0, so dx and dy depend on that arbitrary orientation. Their
        // combined length does not, because rotation preserves it.
        val sign = hypot(dx, dy)
        // This is the denominator of the relative misclosure, truncated. For example, 1000 m of
        // traverse with 0.05 m misclosure gives 20000.
        val k = if (sign > 0) (distance / sign).toLong() else 0L
        return CoordClosure(round4(dx), round4(dy), round4(sign), round3(distance), k, round3(distance / n))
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
        val a = indexByName[start] ?: return -999.0
        val b = indexByName[end] ?: return -999.0
        return if (isKnownPlanar(stations[a].type) && isKnownPlanar(stations[b].type)) {
            // With inclusiveStart false, legs between two known points count as zero length.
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
        // Observations with a null or zero distance are skipped, so the opposite station's
        // observation is tried next.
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
        // Both types must end in digit 1 and both Z values must be present.
        if (stations[a].type % 10 == 1 && stations[b].type % 10 == 1 && startZ != null && endZ != null) return endZ - startZ
        stationObs[a].firstOrNull { it.target == end }?.height?.let { return it }
        // The opposite observation runs end to start, hence the sign flip.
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
        val adj = List(stations.size) { mutableSetOf<Int>() }
        // 有高差观测的测站与目标互为邻接点。
        observations.forEach { observation ->
            if (observation.height == null) return@forEach
            val s = indexByName[observation.station] ?: return@forEach
            val t = indexByName[observation.target] ?: return@forEach
            adj[s].add(t); adj[t].add(s)
        }
        val cycles = mutableListOf<List<Int>>()
        fun dfs(path: MutableList<Int>, used: MutableSet<Int>, current: Int) {
            // Sorting keeps the search order, and so the result order, deterministic.
            for (next in adj[current].sorted()) {
                // At least three points are required, so going out and back along one edge is not
                // a ring.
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

}
