package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GraphEdge
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.NetworkSummary
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.PrecisionSummary
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.StationResult
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

// Seconds of arc per radian.
private const val RAD_TO_SEC = 206264.80624709636

class LocalAdjustmentEngine {

    // Planar adjustment: seeds coordinates, iterates the least-squares solve with
    // robust weights until the sigma settles, and then builds the result records.
    private fun computePlanarAdjustment(
        project: RawProjectFile,
        method: NetworkMethod,
        scheme: AdjustmentScheme
    ): AdjustmentResult? {
        val approx = iosApproximatePlanarCoordinates(project)
        if (approx.isEmpty()) return null

        // Floored so the standardized residual divisions can never hit zero.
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

        // The 0.0 fallback only reaches stations that are not solved for, because unknown stations
        // without approximations are rejected below. A station's own z takes precedence over the
        // approximated one.
        val stations: MutableList<MutablePlanarStation> = project.stations.map { station ->
            MutablePlanarStation(
                name = station.name,
                type = station.type ?: 0,
                x = approx[station.name]?.x ?: 0.0,
                y = approx[station.name]?.y ?: 0.0,
                z = station.z ?: approx[station.name]?.z
            )
        }.toMutableList()

        // This snapshot holds the approximate coordinates. It is used for the closure records,
        // which are evaluated before adjustment.
        val originalStations = stations.map { station ->
            StationResult(
                name = station.name,
                type = stationTypeLabel(station.type),
                x = station.x,
                y = station.y,
                z = station.z,
                isKnown = isKnownPlanar(station.type),
                hasKnownElevation = isKnownElevation(station.type)
            )
        }

        val nameToIndex = stations.mapIndexed { index, station -> station.name to index }.toMap()
        // Types 0 and 1 are the stations whose coordinates are solved for. Each contributes two
        // unknowns.
        val unknownStations = stations.indices.filter { stations[it].type == 0 || stations[it].type == 1 }
        val usePlanarAdjustment = !(unknownStations.any { approx[stations[it].name] == null })
        // The method returns null if any unknown station lacks an approximate coordinate or if
        // there is nothing to solve.
        if (!usePlanarAdjustment || unknownStations.isEmpty()) return null

        val unknownIndex = unknownStations.mapIndexed { index, value -> value to index }.toMap()
        val rawObservations = List(stations.size) { mutableListOf<RawPlanarObservation>() }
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
            val zeroIndex = obs.drop(1).indexOfFirst { kotlin.math.abs(it.direction ?: 0.0) < 1e-9 }.takeIf { it >= 0 } ?: return@forEach
            val zero = obs.removeAt(zeroIndex + 1)
            obs.add(0, zero)
        }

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
            val normal = Array(unknownCount) { DoubleArray(unknownCount) }
            val rightHand = DoubleArray(unknownCount)
            var directionCount = 0
            var distanceCount = 0

            rawObservations.forEachIndexed { from, obsList ->
                if (obsList.size <= 1) return@forEachIndexed
                val stationFrom = stations[from]
                // The first entry's target is the zero direction for this station. If it is not a
                // known station name, the whole set is skipped.
                val referenceIndex = nameToIndex[obsList.first().target] ?: return@forEachIndexed
                val stationRef = stations[referenceIndex]
                val referenceDx = stationRef.x - stationFrom.x
                val referenceDy = stationRef.y - stationFrom.y
                // Squared length to the reference. A coincident reference makes the azimuth
                // undefined, so the station is skipped.
                val referenceS = referenceDx * referenceDx + referenceDy * referenceDy
                if (referenceS <= 0) return@forEachIndexed
                val startAzimuth = AdjustmentMath.azimuthFromDelta(referenceDx, referenceDy)
                for (i in 1 until obsList.size) {
                    val angleObs = obsList[i]
                    val angleSeconds = angleObs.direction ?: continue
                    // A zero direction is the reference itself and adds no equation.
                    if (angleSeconds.toDouble() == 0.0) continue
                    val targetIndex = nameToIndex[angleObs.target] ?: continue
                    val targetStation = stations[targetIndex]
                    val dx = targetStation.x - stationFrom.x
                    val dy = targetStation.y - stationFrom.y
                    val s2 = dx * dx + dy * dy
                    if (s2 <= 0) continue
                    val row = mutableListOf<Pair<Int, Double>>()
                    unknownIndex[referenceIndex]?.let {
                        val base = it * 2
                        // The coefficients in this row are derivatives of the
                        // target-minus-reference azimuth with respect to each unknown x and y,
                        // scaled to arc seconds to match the misclosure in seconds. A station that
                        // is both origin and reference or target collects the summed terms.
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
                    val startRad = iosAngleToRadians(angleSeconds.toDouble())
                    // Misclosure in radians: observed direction minus the computed angle from the
                    // reference to the target. When the target azimuth is below the reference
                    // azimuth, the computed angle wraps past 2π, so 2π is subtracted to keep the
                    // two on the same turn.
                    val calculated = if (azimuthTarget >= startAzimuth) startAzimuth + startRad - azimuthTarget else startAzimuth + startRad - azimuthTarget - 2.0 * PI
                    val mss = calculated * RAD_TO_SEC
                    // These are factors from the previous pass. The first pass uses 1.0
                    // everywhere.
                    val rf = robustFactors[robustKey(ObservationKind.Direction, stationFrom.name, targetStation.name)] ?: 1.0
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
                    val unitWeight = distanceWeight(distance, scheme)
                    val hasReverse = rawObservations[to].any { it.target == stationFrom.name }
                    // If the target station has any observation pointing back here, each direction
                    // counts half, so a line measured both ways is not weighted twice.
                    val weight = unitWeight * (if (hasReverse) 0.5 else 1.0)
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
                    addNormal(row, len - distance, wWeighted, normal, rightHand)
                    distanceCount += 1
                }
            }

            // If no inverse is available, the whole adjustment yields null. The last successful
            // inverse is kept for the precision records after the loop.
            inverse = MatrixOps.invert(normal) ?: return null
            val solved = DoubleArray(unknownCount)
            for (i in solved.indices) {
                var sum = 0.0
                for (j in solved.indices) sum += inverse[i][j] * rightHand[j]
                // The correction is the negated product of the inverse and the right-hand side. It
                // is added to the coordinates in place, so the next pass relinearizes around the
                // updated positions.
                solved[i] = -sum
            }
            unknownIndex.forEach { (stationIndex, idx) ->
                val station = stations[stationIndex]
                station.x += solved[idx * 2]
                station.y += solved[idx * 2 + 1]
            }

            val updatedFactors = mutableMapOf<String, Double>()
            // Reset each pass, so vtpv reports only the final pass.
            squareSum = 0.0
            var maxFactorChange = 0.0
            rawObservations.forEachIndexed { stationIndex, obsList ->
                val station = stations[stationIndex]
                obsList.indices.forEach obsLoop@{ i ->
                    val obs = obsList[i]
                    val targetIndex = nameToIndex[obs.target] ?: return@obsLoop
                    val target = stations[targetIndex]
                    val directionRaw = obs.direction
                    // Only positive, non-reference directions get a residual here. The solve loop
                    // above accepts any non-zero direction, so the two counts can differ.
                    if ((directionRaw ?: 0.0) > 0.0 && i > 0) {
                        val referenceObs = obsList.firstOrNull() ?: return@obsLoop
                        val referenceIndex = nameToIndex[referenceObs.target] ?: return@obsLoop
                        val reference = stations[referenceIndex]
                        val currentAzimuth = AdjustmentMath.azimuthFromDelta(target.x - station.x, target.y - station.y)
                        val zeroAzimuth = AdjustmentMath.azimuthFromDelta(reference.x - station.x, reference.y - station.y)
                        var directionRadian = currentAzimuth - zeroAzimuth
                        if (directionRadian < 0.0) directionRadian += 2.0 * PI
                        // The residual is the computed angle minus the observed one, normalized in
                        // seconds.
                        val v = iosNormalizedSeconds((directionRadian - iosAngleToRadians((directionRaw ?: 0.0).toDouble())) * RAD_TO_SEC)
                        squareSum += v * v
                        if (scheme.robustMethod != "none") {
                            val row = DoubleArray(normal.size)
                            val dxDirection = target.x - station.x
                            val dyDirection = target.y - station.y
                            val dxRef = reference.x - station.x
                            val dyRef = reference.y - station.y
                            addPlanarDerivative(row, nameToIndex[obs.target]!!, dxDirection, dyDirection, -1.0, RAD_TO_SEC, unknownIndex)
                            addPlanarDerivative(row, stationIndex, dxDirection, dyDirection, 1.0, RAD_TO_SEC, unknownIndex)
                            val referenceStationIndex = nameToIndex[reference.name] ?: return@obsLoop
                            addPlanarDerivative(row, referenceStationIndex, dxRef, dyRef, 1.0, RAD_TO_SEC, unknownIndex)
                            addPlanarDerivative(row, stationIndex, dxRef, dyRef, -1.0, RAD_TO_SEC, unknownIndex)
                            // Redundancy number of the direction, 1 minus a·Q·aᵀ. It is floored by
                            // the fallback value and 1e-8 so the square root and the division
                            // below stay finite on poorly determined lines.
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
                        // A non-positive configured error gives distances a fixed weight of 1e6.
                        // The floored value from the start of the method is used only as a
                        // divisor.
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
                            // Residual cofactor, 1/p minus a·Q·aᵀ. It is floored by the fallback
                            // redundancy over the weight and then by 1e-10.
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
            // Floored at 1 so sigma never divides by zero. For example, 10 directions and 6
            // distances against 8 coordinate unknowns give r = 8, so sigma = sqrt(vtpv / 8).
            val redundancy = max(directionCount + distanceCount - unknownCount, 1)
            val sigma = sqrt(squareSum / redundancy)
            // The map is replaced as a whole, and keys not recomputed in this pass fall back to
            // 1.0 next time.
            if (scheme.robustMethod != "none") robustFactors = updatedFactors
            // Both sigma and every robust factor must change by less than 0.001. Because
            // finalSigma starts at 0, the first pass stops only if sigma itself is under 0.001.
            // Without robust weighting, maxFactorChange stays 0.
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
        val finalPointErrors = makePointErrorRecords(stations, rawObservations, nameToIndex, unknownIndex, inverse, finalSigma)
        val finalEllipses = makeEllipses(stations, rawObservations, nameToIndex, unknownIndex, inverse, finalSigma)
        // Heights are adjusted only for mixed networks. The leveled z then overrides the planar z
        // per station.
        val levelingResult = if (method == NetworkMethod.Mixed) computeLevelingAdjustment(project, scheme) else null
        val finalStations = stations.mapIndexed { _, station ->
            StationResult(
                name = station.name,
                type = stationTypeLabel(station.type),
                x = round4(station.x),
                y = round4(station.y),
                z = levelingResult?.station(station.name)?.z ?: station.z,
                isKnown = isKnownPlanar(station.type),
                hasKnownElevation = isKnownElevation(station.type)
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
                // An edge is planar only when both endpoints are known planar stations.
                GraphEdge(
                    from = observation.station,
                    to = observation.target,
                    isPlanarEdge = fromStation != null && toStation != null &&
                        isKnownPlanar(fromStation.type) &&
                        isKnownPlanar(toStation.type)
                )
            },
            errorEllipses = finalEllipses,
            grossErrorRecords = finalGrossErrors,
            unitWeight = round4(finalSigma),
            levelingUnitWeight = levelingResult?.unitWeight,
            networkSummary = NetworkSummary(
                knownPointCount = finalStations.count { it.isKnown },
                unknownPointCount = finalStations.count { !it.isKnown },
                distancePairCount = finalDistanceRecords.size,
                maxMpRaw = round4(finalEllipses.maxOfOrNull { it.mp } ?: 0.0),
                minMpRaw = round4(finalEllipses.minOfOrNull { it.mp } ?: 0.0),
                averageMpRaw = round4(if (finalEllipses.isEmpty()) 0.0 else finalEllipses.map { it.mp }.average()),
                maxMPpmRaw = round4(finalPointErrors.maxOfOrNull { it.m } ?: 0.0),
                maxMmRaw = round4(finalPointErrors.map { it.ppm }.filter { it > 0.0 }.maxOrNull() ?: 0.0),
                unitWeightReal = round2(finalSigma),
                distanceResidual30Raw = round3(finalDistanceRecords.sumOf { it.adjusted }),
                distanceResidual60Raw = round3(
                    if (finalDistanceRecords.isEmpty()) 0.0
                    else finalDistanceRecords.sumOf { it.adjusted } / finalDistanceRecords.size
                ),
                distanceResidual30Min = round3(finalDistanceRecords.minOfOrNull { it.adjusted } ?: 0.0),
                distanceResidual30Max = round3(finalDistanceRecords.maxOfOrNull { it.adjusted } ?: 0.0),
                iterations = iterations,
                redundantObservations = max(finalDirectionCount + finalDistanceCount - unknownCount, 1)
            ),
            precision = PrecisionSummary(
                unitWeightError = round4(finalSigma),
                vtpv = round4(squareSum),
                redundancyDenominator = max(finalDirectionCount + finalDistanceCount - unknownCount, 1),
                angleEdgeCount = finalDirectionCount,
                distanceEdgeCount = finalDistanceCount,
                unknownCount = unknownCount / 2,
                redundantObservations = finalDirectionCount + finalDistanceCount - unknownCount
            )
        )
    }
}
