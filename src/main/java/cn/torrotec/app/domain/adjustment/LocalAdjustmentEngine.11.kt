package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.ObservationKind
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sign
import kotlin.math.sqrt

class LocalAdjustmentEngine {

    private fun formatAngle(value: Double) = String.format("%.6f", value)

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
        val sigma0 = max(scheme.unitWeightError, max(unitWeight, 1e-12))
        // Each raw entry counts once, even one that carries both a direction and a distance. Each
        // unknown station costs two unknowns, and the result is never below 1.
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
                // The reference direction itself gets no record, because the angle is measured
                // against it.
                if (direction != null && direction > 0.0 && zeroTarget != null && zeroTarget != targetIndex) {
                    val zero = stations[zeroTarget]
                    val zx = zero.x - source.x
                    val zy = zero.y - source.y
                    val coefficients = DoubleArray(inverse.size)
                    // This is the number of arc-seconds in one radian.
                    val rhoPerRad = 206264.806247_09636
                    // The angle is az(target) − az(zero), so the target and zero terms have
                    // opposite signs, and each source term is opposite to its partner.
                    addStrictDerivative(unknownMap, coefficients, targetIndex, dx, dy, -1.0, rhoPerRad)
                    addStrictDerivative(unknownMap, coefficients, sourceIndex, dx, dy, 1.0, rhoPerRad)
                    addStrictDerivative(unknownMap, coefficients, zeroTarget, zx, zy, 1.0, rhoPerRad)
                    addStrictDerivative(unknownMap, coefficients, sourceIndex, zx, zy, -1.0, rhoPerRad)
                    var computedAngle = AdjustmentMath.azimuthFromDelta(dx, dy) -
                        AdjustmentMath.azimuthFromDelta(zx, zy)
                    if (computedAngle < 0.0) computedAngle += TWO_PI
                    // The residual is computed minus observed, in arc-seconds.
                    val residual = iosNormalizedSeconds((computedAngle - iosAngleToRadians(direction)) * rhoPerRad)
                    // The direction row has weight 1, so qvv = 1 − aQaᵀ. It is floored at the
                    // per-pair fallback redundancy, so it never drops below 0.35.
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
                    // Stations missing from unknownMap are fixed and add nothing. Column c owns
                    // entries 2c (x) and 2c+1 (y).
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
                    // For a distance, qvv = 1/p − aQaᵀ, floored at fallback/p. Weights are floored
                    // at 1e-12 so the division cannot blow up.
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
        val column = unknownStationIndex[stationIndex] ?: return
        val denominator = dx * dx + dy * dy
        if (denominator <= 0.0) return
        coefficients[column * 2] += dy * sign / denominator * scale
        coefficients[column * 2 + 1] += sign * (-dx) / denominator * scale
    }

    private fun robustKey(kind: ObservationKind, station: String, target: String) =
        "${kind.title}|$station|$target"

    /**
     * This uses the same azimuth derivative as addStrictDerivative. A fixed station or a
     * zero-length line adds nothing.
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

    private fun rowQxx(row: DoubleArray, inverse: Array<DoubleArray>): Double {
        var total = 0.0
        for (i in row.indices) {
            if (row[i] == 0.0) continue
            for (j in row.indices) {
                // This computes aQaᵀ over nonzero entries only. Indices outside the inverse are
                // skipped rather than failing.
                if (row[j] != 0.0 && i in inverse.indices && j in inverse[i].indices) {
                    total += row[i] * inverse[i][j] * row[j]
                }
            }
        }
        return total
    }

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
        // Redundancy is kept inside (0, 1) so the later division by it stays finite.
        val redundancy = (weight * qvv).coerceIn(0.001, 0.999)
        val standardized = abs(residualForTest) / (sigma0 * sqrt(qvv)).coerceAtLeast(1e-12)
        val df = max(degreesOfFreedom.toDouble(), 2.0)
        val denominator = df - standardized * standardized
        // tau follows from w as w·sqrt((df−1)/(df−w²)). For example, df = 10 and w = 2 give
        // 2·sqrt(9/6) ≈ 2.449. When w² reaches df the root is undefined, so tau falls back to w.
        val tau = if (denominator > 1e-9) {
            standardized * sqrt((df - 1.0) / denominator)
        } else {
            standardized
        }
        // This converts test units to display units. Given a zero residual, it assumes seconds for
        // directions and metres to millimetres otherwise.
        val unitScale = when {
            abs(residualForTest) > 1e-12 -> abs(residualForDisplay / residualForTest)
            kind == ObservationKind.Direction -> 1.0
            else -> 1000.0
        }
        // The limit is the smallest detectable error at 3.29σ, scaled back to display units.
        val limit = 3.29 * sigma0 * sqrt(qvv) / redundancy.coerceAtLeast(1e-3) * unitScale
        val weightFactor = robustWeightFactor(scheme, standardized)
        val level = when {
            // 2.58 and 3.29 are the two-sided 1% and 0.1% normal quantiles.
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

    private fun robustWeightFactor(scheme: AdjustmentScheme, standardizedResidual: Double): Double {
        // With k = 2 and w = 4, Huber gives 0.5 and Danish gives exp(−3) ≈ 0.05.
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
     * kotlin.math.round rounds ties to even. The tiny nudge away from zero makes exact halves
     * round outward, so 0.0025 becomes 0.003.
     */
    private fun round3(value: Double): Double =
        round(value * 1000.0 + sign(value) * 1e-9) / 1000.0

    private fun round4(value: Double): Double =
        round(value * 10000.0 + sign(value) * 1e-9) / 10000.0

    private fun round6(value: Double): Double =
        round(value * 1e6 + sign(value) * 1e-9) / 1e6

    private fun round2(value: Double): Double =
        round(value * 100.0 + sign(value) * 1e-9) / 100.0

    private fun iosNormalizedSeconds(seconds: Double): Double {
        var value = seconds
        // 1296000″ is a full circle and 648000″ is half of one.
        if (value > 648000.0) value = 1296000.0 - value
        return if (value < -648000.0) value + 1296000.0 else value
    }

    // Converts radians to a packed D.MMSS value.
    private fun iosRadiansToDms(radians: Double): Double {
        var value = radians
        while (value < 0.0) value += TWO_PI
        while (value >= TWO_PI) value -= TWO_PI
        val degrees = value * 180.0 / PI
        val wholeDegrees = degrees.toInt().toDouble()
        val minutes = (degrees - wholeDegrees) * 60.0
        val wholeMinutes = minutes.toInt().toDouble()
        return wholeDegrees + wholeMinutes / 100.0 + (minutes - wholeMinutes) * 60.0 / 10000.0
    }

    private companion object {
        private const val TWO_PI = PI * 2.0
    }
}
