package cn.torrotec.app.domain.adjustment

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class LocalAdjustmentEngine {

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
        // The two sighted stations must be valid indices and connected to each other, otherwise
        // both distances come back as not found.
        if (k1 < 0 || k1 >= conn.size || k2 < 0 || k2 >= conn.size || !conn[k1][k2]) {
            return -999.0 to -999.0
        }
        var d1 = -999.0
        var d2 = -999.0
        for (i in stationObs[k].indices) {
            if (iosPosition(stationObs, k, i, indexByName) == k1) {
                // A missing distance reads as 0.0, not -999.0, so the back-sight lookup below is
                // skipped for it and callers drop it through their zero checks.
                d1 = stationObs[k][i].distance ?: 0.0
            }
            if (iosPosition(stationObs, k, i, indexByName) == k2) {
                d2 = stationObs[k][i].distance ?: 0.0
            }
        }
        // Back sights are consulted only when an own distance is still -999.0, so a found 0.0 is
        // never replaced.
        if (d1 > 0.0 && d2 > 0.0) {
            return d1 to d2
        }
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
        // Passes repeat because a station placed in one pass can act as a base in the next.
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
                        // The second sight needs coordinates but not a known flag; (0, 0) counts
                        // as unset.
                        if (otherPosition < 0 || x == null || y == null || (x == 0.0 && y == 0.0)) continue
                        val angleAtKnown = iosGetAngle(knownPosition, i1, otherPosition, stations, stationObs, indexByName)
                        val angleAtOther = iosGetAngle(otherPosition, knownPosition, i1, stations, stationObs, indexByName)
                        val knownX = stations[knownPosition].x ?: continue
                        val knownY = stations[knownPosition].y ?: continue
                        if (angleAtKnown < 0.0 || angleAtOther < 0.0) continue
                        val cotKnown = 1.0 / tan(angleAtKnown)
                        val cotOther = 1.0 / tan(angleAtOther)
                        val sum = cotKnown + cotOther
                        if (abs(sum) <= 1e-12) continue
                        // Cotangent form of forward intersection from the two base angles. A sum
                        // near zero means parallel rays and is skipped.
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
        repeat(1000) {
            for (i1 in stations.indices) {
                if (known[i1]) continue
                for (i2 in stations.indices) {
                    if (!conn[i1][i2] || !known[i2]) continue
                    for (i3 in stations.indices) {
                        // Taking i3 > i2 tries each pair of known neighbours once.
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
                        val product = (halfPerimeter - baseLength) * restA * restB
                        // A negative product means the three lengths cannot form a triangle.
                        if (product < 0.0) continue
                        val inradius = sqrt(product / halfPerimeter)
                        // atan(r / (s - a)) is half the interior angle opposite side a, so
                        // doubling gives that angle. For example, base 5 with distances 3 and 4
                        // gives s = 6, product 6, r = 1, angles 36.87° and 53.13°.
                        val tanA = tan(atan(inradius / restA) * 2.0)
                        val tanB = tan(atan(inradius / restB) * 2.0)
                        val sum = tanA + tanB
                        // A zero sum, for instance from collinear points where r = 0, would divide
                        // by zero.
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
        repeat(1000) {
            for (i1 in stations.indices) {
                if (known[i1]) continue
                val size1 = stationObs[i1].size
                val fromOriginal = mutableListOf<Int>()
                val fromComputed = mutableListOf<Int>()
                // Runs at least once, so a station with no observations can still be set out from
                // its first connected station.
                for (i2 in 0 until maxOf(size1, 1)) {
                    val position = if (size1 == 0) {
                        // With no connection at all this falls back to station 0.
                        conn[i1].indexOf(true).takeIf { it >= 0 } ?: 0
                    } else {
                        iosPosition(stationObs, i1, i2, indexByName)
                    }
                    if (position >= 0 && known[position]) {
                        if (originallyKnown[position]) fromOriginal.add(i2) else fromComputed.add(i2)
                    }
                }
                // Bases that were known from the start are tried before ones computed in earlier
                // passes.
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
                    for (i3 in stationObs[base].indices) {
                        val position = iosPosition(stationObs, base, i3, indexByName)
                        if (stationObs[base][i3].target == stations[i1].name) {
                            backDistance = stationObs[base][i3].distance ?: 0.0
                        }
                        // !(azimuth >= 0.0) is also true for NaN and the -999.0 marker, so sights
                        // are tried until one yields an angle.
                        if (!(azimuth >= 0.0) && position >= 0 && known[position]) {
                            azimuth = iosGetAngle(base, i1, position, stations, stationObs, indexByName)
                            val positionX = stations[position].x ?: continue
                            val positionY = stations[position].y ?: continue
                            val baseX = stations[base].x ?: continue
                            val baseY = stations[base].y ?: continue
                            if (!(azimuth < 0.0)) {
                                // The angle at the base is added to the base-to-sight azimuth,
                                // then wrapped into [0, 2π).
                                azimuth += AdjustmentMath.azimuthFromDelta(positionX - baseX, positionY - baseY)
                                if (azimuth >= 2 * PI) {
                                    azimuth -= 2 * PI
                                }
                            }
                        }
                    }
                    val x = stations[base].x
                    val y = stations[base].y
                    // Without any distance, or without an azimuth or base coordinates, the station
                    // is tried by intersection with a later sight instead.
                    if ((distance == 0.0 && backDistance == 0.0) || !(azimuth >= 0.0) || x == null || y == null) {
                        // Stations with no observations have nothing to intersect with.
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
                    // A positive back-sight distance from the base overrides the station's own
                    // reading.
                    if (backDistance > 0.0) {
                        distance = backDistance
                    }
                    // The azimuth runs clockwise from +y, so sine feeds x. For example, π/2 with
                    // distance 100 moves x by 100 and leaves y.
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
        repeat(50) {
            var changed = false
            for (observation in observations) {
                val height = observation.height ?: continue
                // A zero height difference is treated as no reading.
                if (height == 0.0) continue
                val from = indexByName[observation.station] ?: continue
                val to = indexByName[observation.target] ?: continue
                val fromZ = stations[from].z
                val toZ = stations[to].z
                // Only a missing end is filled; existing heights are never overwritten.
                if (fromZ != null && toZ == null) {
                    stations[to].z = fromZ + height
                } else if (toZ != null && fromZ == null) {
                    stations[from].z = toZ - height
                } else {
                    continue
                }
                changed = true
            }
            // Stops early once a pass changes nothing; at most 50 passes.
            if (!changed) return
        }
    }

    /** Spreads stations without coordinates on rings around the centre of the placed stations. */
    private fun iosFillMissingCoordinates(stations: List<IosEngineStation>) {
        val placed = stations.mapNotNull { station ->
            val x = station.x
            val y = station.y
            if (x != null && y != null) x to y else null
        }
        // With nothing placed, the rings are centred on (0, 0).
        val centerX = if (placed.isEmpty()) 0.0 else placed.sumOf { it.first } / placed.size
        val centerY = if (placed.isEmpty()) 0.0 else placed.sumOf { it.second } / placed.size
        for (i in stations.indices) {
            if (stations[i].x == null || stations[i].y == null) {
                val angle = i / maxOf(stations.size.toDouble(), 1.0) * (2 * PI)
                // The radius cycles 900, 1140, 1380, 1620, 1860 with the index. For example,
                // station 2 of 8 sits at angle π/2 and radius 1380.
                val radius = i % 5 * 240.0 + 900.0
                stations[i].x = cos(angle) * radius + centerX
                stations[i].y = sin(angle) * radius + centerY
            }
        }
    }

    /** Converts an angle written as ddd.mmss to radians. */
    private fun iosAngleToRadians(angle: Double): Double {
        // The tiny nudge away from zero keeps a value such as 30.15, stored slightly low in
        // binary, from truncating to 14 minutes 59.99 seconds.
        val adjusted = angle + if (angle >= 0.0) 1e-11 else -1e-11
        val degrees = adjusted.toInt().toDouble()
        val minutesSeconds = (adjusted - degrees) * 10000.0
        val whole = minutesSeconds.toInt()
        // Whole minutes come from integer division and seconds keep their fraction. For example,
        // 30.1530 gives 1530, so 30 + 15/60 + 30/3600 = 30.2583 degrees, which is then turned into
        // radians.
        return (degrees + whole / 100 / 60.0 + (minutesSeconds - whole + whole % 100) / 3600.0) * PI / 180.0
    }
}
