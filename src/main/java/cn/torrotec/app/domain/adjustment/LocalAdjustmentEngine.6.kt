package cn.torrotec.app.domain.adjustment

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class LocalAdjustmentEngine {

    private fun iosZdDbxGeometries(
        stations: List<IosEngineStation>,
        stationObs: List<List<IosEngineObservation>>,
        conn: List<List<Boolean>>,
        indexByName: Map<String, Int>
    ): List<ClosureGeometry> {
        val out = mutableListOf<ClosureGeometry>()
        stations.indices.forEach { k ->
            val angles = stationObs[k].sortedBy { it.obsAngle }
            if (angles.size <= 2) return@forEach
            val nodes = angles.mapNotNull { indexByName[it.target] }
            // One unknown target name drops the whole station, so the polygon always uses every
            // observed target.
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
                // Edges with a missing coordinate are not counted as crossings.
                if (ax != null && ay != null && cx != null && cy != null && iosIsCross(stationX, stationY, ax to ay, cx to cy)) inside = !inside
            }
            if (inside) {
                // The points are the targets in angle order, followed by the centre station.
                out += ClosureGeometry(3, nodes.map { stations[it].name } + stations[k].name)
            }
        }
        return out
    }

    private fun iosGcbhhGeometries(stations: List<IosEngineStation>, conn: List<List<Boolean>>): List<ClosureGeometry> {
        val count = stations.size
        if (count <= 2) return emptyList()
        // Breadth-first spanning tree starting at station 0.
        val seen = MutableList(count) { false }
        val order = mutableListOf(0)
        seen[0] = true
        var head = 0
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
        for (a in 0 until count) for (b in a + 1 until count) if (conn[a][b] && !parent[a][b]) {
            missing[a][b] = true
            remaining++
        }
        val out = mutableListOf<ClosureGeometry>()
        while (remaining > 0) {
            val paths = iosAllPairsShortestPaths(parent)
            var best = Int.MAX_VALUE
            val chains = mutableListOf<Triple<Int, Int, List<Int>>>()
            for (a in 0 until count) for (b in a + 1 until count) if (missing[a][b]) {
                val path = paths.path(a, b)
                if (path.isNotEmpty()) {
                    // The chain goes a, then b, then back along the tree path to a; the tree path
                    // a,x,y,b gives [a,b,y,x].
                    val chain = listOf(a, b) + path.drop(1).dropLast(1).reversed()
                    best = minOf(best, chain.size)
                    chains += Triple(a, b, chain)
                }
            }
            // Connections between stations never reached from station 0 have no tree path, so the
            // loop stops here instead of spinning.
            if (best == Int.MAX_VALUE) break
            chains.filter { it.third.size == best }.forEach { (a, b, chain) ->
                var points = chain.map { stations[it].name }
                val planar = chain.indices.filter { isKnownPlanar(stations[chain[it]].type) }
                val rule = if (planar.size == 3) {
                    val last = chain.size - 1
                    val p1 = planar[0]
                    val p2 = planar[1]
                    val p3 = planar[2]
                    if (p2 == p1 + 1 && p3 == p2 + 1) {
                        // With exactly three consecutive planar stations, the list is rotated to
                        // start at the middle one and repeats it at the end; [A,B,C,D] with planar
                        // B,C,D becomes [C,D,A,B,C].
                        points = points.drop(p2) + points.take(p2) + points[p2]
                        5
                    } else if (p1 == 0 && p2 == 1 && p3 == last) {
                        points = points + points[0]
                        5
                    } else if (p1 == 0 && p2 == last - 1 && p3 == last) {
                        points = listOf(points[p3]) + points
                        5
                    } else {
                        4
                    }
                } else 4
                if (points.size > 2) out += ClosureGeometry(rule, points)
                // Adding the closed connection to the tree lets later rounds route through it.
                // Paths are only recomputed next round, so every chain of this round's shortest
                // length uses the same tree.
                parent[a][b] = true
                parent[b][a] = true
                missing[a][b] = false
                remaining--
            }
        }
        return out
    }

    private fun iosFhdxGeometries(
        stations: List<IosEngineStation>,
        observations: List<IosEngineObservation>,
        conn: List<List<Boolean>>,
        indexByName: Map<String, Int>
    ): List<ClosureGeometry> {
        if (stations.isEmpty()) return emptyList()
        // These shortest paths run over all connections, not over a spanning tree as in
        // iosGcbhhGeometries.
        val paths = iosAllPairsShortestPaths(conn)
        val planar = stations.indices.filter { isKnownPlanar(stations[it].type) }
        val level = stations.indices.filter { stations[it].type % 10 == 1 }
        val out = mutableListOf<ClosureGeometry>()

        if (planar.size >= 2) {
            // Pairs of connected planar stations; an isolated station is stored as a pair with itself.
            val terminal = mutableListOf<Int>()
            planar.indices.forEach { a ->
                var isolated = true
                for (b in a + 1 until planar.size) if (conn[planar[a]][planar[b]]) {
                    terminal += planar[a]
                    terminal += planar[b]
                    isolated = false
                }
                if (isolated) {
                    var sameGroup = false
                    // A station whose only planar partners come earlier is already in a pair and
                    // adds nothing; pairs holding one station twice are skipped below.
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
                    val path = paths.path(terminal[i + 1], terminal[j + 1])
                    // A path is rejected if it passes any known planar station other than the four
                    // terminals.
                    val valid = path.isNotEmpty() && path.all {
                        if (!isKnownPlanar(stations[it].type)) true
                        else it in listOf(terminal[i], terminal[i + 1], terminal[j], terminal[j + 1])
                    }
                    if (valid) {
                        val points = mutableListOf(stations[terminal[j]].name, stations[terminal[j + 1]].name)
                        points += path.drop(1).dropLast(1).reversed().map { stations[it].name }
                        points += stations[terminal[i + 1]].name
                        points += stations[terminal[i]].name
                        // Drops the first point when the path ran straight through terminal[j],
                        // and the last when it ran through terminal[i], so neither appears twice.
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
            for (i in 0 until level.size - 1) for (j in i + 1 until level.size) {
                val path = paths.path(level[i], level[j])
                // Keeps only runs between two level stations with at least one point between them
                // and no other level station on the way.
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
        // points is the ring of targets followed by the centre station, as built in
        // iosZdDbxGeometries, so index 0 and index size-2 are neighbours around the ring.
        for (i in 0 until points.size - 1) {
            val knot = indexByName[points[i]] ?: return null
            val hatNode = indexByName[points[if (i == points.size - 2) 0 else i + 1]] ?: return null
            val primeNode = indexByName[points[points.lastIndex]] ?: return null
            val backNode = indexByName[points[if (i == 0) points.size - 2 else i - 1]] ?: return null
            val hatAngle = iosGetAngle(knot, primeNode, hatNode, stations, stationObs, indexByName)
            val primeAngle = iosGetAngle(knot, backNode, primeNode, stations, stationObs, indexByName)
            // A non-positive sine has no logarithm and a near-zero tangent would blow up the
            // cotangent weight, so such a figure gets no closure limit.
            if (hatAngle <= 0 || primeAngle <= 0 || sin(hatAngle) <= 0 || sin(primeAngle) <= 0 ||
                abs(tan(hatAngle)) <= 1.0e-15 || abs(tan(primeAngle)) <= 1.0e-15
            ) {
                return null
            }
            sumHat += log10(sin(hatAngle))
            sumPrime += log10(sin(primeAngle))
            // 206264.80624709636 is the number of arc seconds in one radian.
            varianceHat += (0.43429 / tan(hatAngle) / 206264.80624709636).pow(2)
            variancePrime += (0.43429 / tan(primeAngle) / 206264.80624709636).pow(2)
        }
        return ClosureLimit(sumHat - sumPrime, mLimit * mo * sqrt(varianceHat + variancePrime))
    }

}
