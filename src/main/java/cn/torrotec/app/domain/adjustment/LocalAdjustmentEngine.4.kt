package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.DirectionRecord
import cn.torrotec.app.domain.model.DistanceRecord
import cn.torrotec.app.domain.model.PointErrorRecord
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class LocalAdjustmentEngine {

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
            val firstTargetIndex = list.firstOrNull()?.target?.let(indexByName::get)
            // If the first target is unknown, firstAzimuth is null and the later rows are measured
            // from azimuth 0.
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
                            isFirst = true, targetWeight = null, directionValue = null, reliability = null
                        )
                    } else if (observation.direction != null) {
                        val rawAzimuth = AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y)
                        // Direction relative to the first (zero) target of the set
                        var dirValue = rawAzimuth - (firstAzimuth ?: 0.0)
                        // Wraps the difference into [0, 2π).
                        if (dirValue < 0.0) dirValue += 2 * Math.PI

                        // Residual in arc seconds (206264.806... = seconds per radian)
                        val v_sec = (dirValue - iosAngleToRadians(observation.direction)) * 206264.80624709636
                        // This reduces to dirValue, so the adjusted value is the computed
                        // direction within float rounding.
                        val adjustedValue = iosAngleToRadians(observation.direction) + v_sec / 206264.80624709636

                        // Station is left blank on later rows so the set's station shows only
                        // once, on the first row.
                        DirectionRecord(
                            station = "",
                            target = target.name,
                            value = formatAngle(observation.direction),
                            valueError = String.format("%.4f", v_sec),
                            adjustedValue = formatAngle(iosRadiansToDms(adjustedValue)),
                            isFirst = false,
                            targetWeight = round4(unitWeight),
                            directionValue = formatAngle(iosRadiansToDms(rawAzimuth)),
                            reliability = directionRedundancy(stations, stationIndex, targetIndex, unknownMap, inverse)
                        )
                    } else {
                        DirectionRecord(
                            station.name, target.name, "", "", "",
                            isFirst = false, targetWeight = null, directionValue = null, reliability = null
                        )
                    }
                }
            )
        }
        return output
    }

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
                    var weight = distanceWeight(observedDistance, scheme)
                    if (hasReverse) weight /= 2.0

                    // Example: weight 40000 and unitWeight 1 give sigma 0.005. Over 2000 m that is
                    // 2.5 ppm.
                    val sigma = sqrt(1.0 / max(weight, 1e-12)) * unitWeight

                    DistanceRecord(
                        from = station.name,
                        to = target.name,
                        distance = round4(observedDistance),
                        residual = round2((horizontal - observedDistance) * 1000.0),
                        horizontal = round4(horizontal),
                        azimuth = formatAngle(iosRadiansToDms(AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y))),
                        baseline_m = round4(sigma),
                        ppm = round4(if (horizontal > 0) (sigma / horizontal * 1000000.0) else 0.0),
                        reliability = distanceRedundancy(stations, stationIndex, targetIndex, observedDistance, unknownMap, inverse, scheme)
                    )
                }
            )
        }
        return output
    }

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
        unknownMap[stationIndex]?.let {
            // Coefficients are in arc seconds per coordinate unit, matching the residual scale, so
            // the direction weight is 1.0.
            terms.add(it * 2 to (dy / squared) * 206264.80624709636)
            terms.add(it * 2 + 1 to (-dx / squared) * 206264.80624709636)
        }
        unknownMap[targetIndex]?.let {
            terms.add(it * 2 to (-dy / squared) * 206264.80624709636)
            terms.add(it * 2 + 1 to (dx / squared) * 206264.80624709636)
        }
        return observationRedundancy(terms, 1.0, inverse)
    }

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
        // Unit-vector coefficients. A fixed end adds no terms.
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
        // Null when both ends are fixed, because no term refers to an unknown.
        if (terms.isEmpty() || weight <= 0.0) return null
        var projection = 0.0
        terms.forEach { (a, av) ->
            terms.forEach { (b, bv) ->
                projection += inverse[a][b] * av * bv
            }
        }
        // The clamp keeps values from rounding noise or a poorly determined network inside [0.05,
        // 0.95].
        return (1.0 - projection * weight).coerceIn(0.05, 0.95)
    }

    private fun distanceWeight(length: Double, scheme: AdjustmentScheme): Double {
        // A non-positive unit weight error falls back to the same constant weight as "equal".
        if (scheme.unitWeightError <= 0.0) return 1_000_000.0
        return when (scheme.edgeWeightMethod) {
            "equal" -> 1_000_000.0
            "distanceError", "fixed" -> {
                val km = max(length / 1000.0, 1e-12)
                val meanError = max(scheme.edgeMeanError, 1e-12)
                // Example: unitWeightError 2, edgeMeanError 5, length 2000 m gives km 2 and
                // 4e6/(25*4) = 40000.
                scheme.unitWeightError * scheme.unitWeightError * 1_000_000.0 / (meanError * meanError * km * km)
            }
            else -> {
                val km = max(length / 1000.0, 0.0)
                // Example: edmFixedError 3, edmPropError 2, km 2 gives 9+16 = 25, and with
                // unitWeightError 2 the weight is 4e6/25 = 160000.
                val error = scheme.edmFixedError * scheme.edmFixedError + (km * scheme.edmPropError).pow(2)
                val weight = if (error > 0.0) scheme.unitWeightError * scheme.unitWeightError * 1_000_000.0 / error else 1_000_000.0
                max(weight, 1e-12)
            }
        }.coerceAtLeast(1e-12)
    }

    private fun makePointErrorRecords(
        stations: List<MutablePlanarStation>,
        observations: List<List<RawPlanarObservation>>,
        indexByName: Map<String, Int>,
        unknownMap: Map<Int, Int>,
        inverse: Array<DoubleArray>,
        unitWeight: Double
    ): List<PointErrorRecord> {
        class CrossCovariance(val xx: Double, val yy: Double, val x1y2: Double, val x2y1: Double)

        fun covariance(stationIndex: Int): Triple<Double, Double, Double> {
            /**
             * A fixed station contributes zero variance.
             */
            val unknownIndex = unknownMap[stationIndex] ?: return Triple(0.0, 0.0, 0.0)
            val row = unknownIndex * 2
            return Triple(inverse[row][row], inverse[row + 1][row + 1], inverse[row][row + 1])
        }

        fun crossCovariance(leftStation: Int, rightStation: Int): CrossCovariance {
            val left = unknownMap[leftStation] ?: return CrossCovariance(0.0, 0.0, 0.0, 0.0)
            val right = unknownMap[rightStation] ?: return CrossCovariance(0.0, 0.0, 0.0, 0.0)
            val leftRow = left * 2
            val rightRow = right * 2
            return CrossCovariance(inverse[leftRow][rightRow], inverse[leftRow + 1][rightRow + 1], inverse[leftRow][rightRow + 1], inverse[leftRow + 1][rightRow])
        }

        // Stored symmetrically, so a pair observed in either direction counts as connected.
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
                    // Both stations fixed means a zero covariance, so the pair is skipped.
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
                    // Variance of a difference is Q1 + Q2 - 2·Q12. x1y2 pairs x of i with y of j,
                    // and x2y1 pairs x of j with y of i.
                    val dx = fromCov.first + toCov.first - cross.xx * 2.0
                    val dy = fromCov.second + toCov.second - cross.yy * 2.0
                    val dxy = fromCov.third - cross.x1y2 - cross.x2y1 + toCov.third

                    // Eigenvalues of the 2x2 covariance give the error ellipse semi-axes
                    val radicand = (dx - dy).pow(2) + 4.0 * dxy * dxy
                    val disc = sqrt(radicand)
                    // Example: dx 4, dy 1, dxy 0 give disc 3, a2 4 and a minor value of 1.
                    val a2 = (dx + dy + disc) * 0.5
                    // abs absorbs tiny negative eigenvalues from rounding.
                    val a = sqrt(abs(a2)) * unitWeight
                    val dxms = unitWeight * sqrt(abs((dx + dy - disc) * 0.5))
                    // Angle of the major-axis eigenvector, mapped into [0, π). With dxy near zero
                    // it is set to 0.
                    var alpha = if (abs(dxy) > 1e-30) atan2(a2 - dy, dxy) else 0.0
                    if (alpha < 0.0) alpha += Math.PI

                    // Minor semi-axis over the distance, expressed in arc seconds.
                    val snm = if (horizontal > 0.0) dxms / horizontal * 206264.80624709636 else 0.0
                    val total = hypot(a, dxms)
                    val ppm = if (horizontal > 0.0) total / horizontal * 1_000_000.0 else 0.0

                    add(
                        PointErrorRecord(
                            from = from.name,
                            to = to.name,
                            azimuth = round6(iosRadiansToDms(AdjustmentMath.azimuthFromDelta(to.x - from.x, to.y - from.y))),
                            sa = round4(a),
                            sb = round4(dxms),
                            sx = round4(total),
                            sy = round4(ppm),
                            ppm_total = round4(ppm),
                            reliability = if (total > 0.0) (horizontal / total).toInt() else 0,
                            primaryDirection = round6(iosRadiansToDms(alpha)),
                            distance = round4(horizontal),
                            snm = round2(snm)
                        )
                    )
                }
            }
        }
    }
}
