package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GraphEdge
import cn.torrotec.app.domain.model.HeightRecord
import cn.torrotec.app.domain.model.LevelingResultRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.NetworkSummary
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.PrecisionSummary
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.StationResult
import kotlin.math.max
import kotlin.math.sqrt

class LocalAdjustmentEngine {

    // Least-squares leveling adjustment: unknown heights are solved from height differences weighted by 1/km.
    private fun computeLevelingAdjustment(project: RawProjectFile, scheme: AdjustmentScheme): AdjustmentResult? {
        val stationIndexByName = project.stations.withIndex().associate { it.value.name to it.index }
        val unknownIndices = project.stations.indices.filter { !isKnownElevation(project.stations[it].type) }
        if (unknownIndices.isEmpty()) return null
        val unknownPositions = unknownIndices.withIndex().associate { (position, index) -> index to position }
        // Observations with a null or zero height difference are dropped, as are those whose ends
        // are not project stations. Every later index runs over this filtered list.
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
            val diff = DoubleArray(n)
            // Row coefficients are -1 for the back station and +1 for the fore station. A known
            // end adds nothing to the row.
            unknownPositions[backIndex]?.let { diff[it] -= 1.0 }
            unknownPositions[foreIndex]?.let { diff[it] += 1.0 }
            val knownBackH = project.stations[backIndex].z ?: 0.0
            val knownForeH = project.stations[foreIndex].z ?: 0.0
            // Known heights move to the constant side, and unknown stations use their z (or 0.0)
            // as an approximate height. The solution is therefore a correction to z. Example: h =
            // 1.5, back z = 10.0, fore z = 11.4 gives constant 0.1 and a fore correction of about
            // 0.1.
            val constant = (obs.height ?: 0.0) + knownBackH - knownForeH
            // Distance is in metres and is converted to km. A missing or non-positive distance
            // counts as 1 km. Example: 2500 m gives 2.5 km and weight 0.4.
            val distanceKm = (obs.distance ?: 0.0).takeIf { it > 0.0 }?.div(1000.0) ?: 1.0
            val weight = 1.0 / distanceKm
            rows.add(diff)
            rhsTerms.add(constant)
            weights.add(weight)
        }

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

        // An unknown station that no kept observation touches leaves a zero row in the normal
        // matrix. The matrix cannot be inverted then, so no result is returned.
        val inverse = MatrixOps.invert(normal) ?: return null
        val solution = DoubleArray(n) { i ->
            var sum = 0.0
            for (j in 0 until n) sum += inverse[i][j] * rhs[j]
            sum
        }

        val originalH = mutableMapOf<String, Double>()
        for (s in project.stations) originalH[s.name] = s.z ?: 0.0
        val adjusted = originalH.toMutableMap()
        unknownPositions.forEach { (stationIndex, position) ->
            adjusted[project.stations[stationIndex].name] = (project.stations[stationIndex].z ?: 0.0) + solution[position]
        }

        // The residual is v = A·x − l, so observed + v is the adjusted difference.
        val residuals = DoubleArray(rows.size) { r ->
            var vHat = 0.0
            val row = rows[r]
            for (i in 0 until n) vHat += row[i] * solution[i]
            vHat - rhsTerms[r]
        }
        val vtpv = residuals.indices.sumOf { r -> residuals[r] * weights[r] * residuals[r] }
        // With no redundancy, sigma0 is 0, and every standard deviation and gross-error input
        // derived from it is 0 too.
        val redundancy = observations.size - n
        val sigma0 = if (redundancy > 0) sqrt(vtpv / redundancy) else 0.0
        val stdByName = project.stations.indices.associate { index ->
            val name = project.stations[index].name
            // abs() keeps rounding noise in the inverse diagonal from producing NaN. Known
            // stations report 0.
            name to (unknownPositions[index]?.let { kotlin.math.sqrt(kotlin.math.abs(inverse[it][it])) * sigma0 } ?: 0.0)
        }

        val stations = project.stations.map { st ->
            StationResult(
                station = st.name,
                type = stationTypeLabel(st.type),
                xStd = 0.0,
                yStd = 0.0,
                h = round4(adjusted[st.name] ?: 0.0),
                isPlanarKnown = isKnownPlanar(st.type),
                isElevationKnown = isKnownElevation(st.type),
            )
        }
        val heightRecords = observations.indices.map { index ->
            val obs = observations[index]
            val residual = residuals[index]
            HeightRecord(
                from = obs.station,
                to = obs.target,
                distanceM = obs.distance ?: 0.0,
                obsDiffM = round4(obs.height ?: 0.0),
                vMm = round2(residual * 1000.0),
                fixDiffM = round4((obs.height ?: 0.0) + residual),
            )
        }
        val levelingRecords = mutableListOf<LevelingResultRecord>()
        // Each observation adds two rows, back point then target. Only the target row carries the
        // difference values, and the back row leaves them null.
        observations.indices.forEach { index ->
            val obs = observations[index]
            val residual = residuals[index]
            val a = project.stations[stationIndexByName.getValue(obs.station)]
            val b = project.stations[stationIndexByName.getValue(obs.target)]
            levelingRecords += LevelingResultRecord(
                pointId = obs.station,
                obsDiffM = null,
                fixDiffM = null,
                stdMm = round2((stdByName[obs.station] ?: 0.0) * 1000.0),
                h = round4(adjusted[obs.station] ?: 0.0),
                note = if (isKnownElevation(a.type)) "已知点" else "",
            )
            levelingRecords += LevelingResultRecord(
                pointId = obs.target,
                obsDiffM = round4(residual),
                fixDiffM = round4((obs.height ?: 0.0) + residual),
                stdMm = round2((stdByName[obs.target] ?: 0.0) * 1000.0),
                h = round4(adjusted[obs.target] ?: 0.0),
                note = if (isKnownElevation(b.type)) "已知点" else "",
            )
        }
        val unitWeightMm = sigma0 * 1000.0
        val grossRecords = observations.indices.map { index ->
            val row = rows[index]
            val weight = weights[index]
            // Qvv is the larger of the strict 1/p − aQaᵀ and the distance-based estimate, which is
            // floored at 1e-10. This keeps Qvv positive when the strict value is tiny or negative.
            // Example: weight 0.5 and rowQxx 1.9 give 0.1 strict, while one known end gives
            // 0.55/0.5 = 1.1, so 1.1 is used.
            val qvv = max(
                1.0 / max(weight, 1.0e-12) - rowQxx(row, inverse),
                max(fallbackLevelingQvv(observations, stationIndexByName, project, index, weight), 1.0e-10),
            )
            strictGrossErrorRecord(
                objectKind = ObservationKind.Height,
                station = observations[index].station,
                target = observations[index].target,
                observationValue = residuals[index] * 1000.0,
                unit = "mm",
                residual = residuals[index],
                qvv = qvv,
                weight = weight,
                unitWeightMse = max(scheme.levelingDetectionSigma / 1000.0, 1.0e-12),
                redundancy = redundancy,
                scheme = scheme,
            )
        }
        // String.format uses the default locale, so the decimal separator can vary.
        val unit = "水准平差完成，单位权中误差: %.2fmm".format(unitWeightMm)
        return AdjustmentResult(
            sourcePath = project.projectName,
            unit = unit,
            networkMethod = NetworkMethod.Leveling,
            stations = stations,
            closureRecords = makeClosureRecords(project, stations, scheme),
            horizontalRecords = emptyList(),
            distanceRecords = emptyList(),
            pointErrorRecords = emptyList(),
            heightRecords = heightRecords,
            levelingRecords = levelingRecords,
            graphEdges = observations.map { GraphEdge(it.station, it.target, false) },
            errorEllipses = emptyList(),
            gross = grossRecords,
            unitWeightMm = unitWeightMm,
            unitWeightMse = round2(unitWeightMm),
            summary = NetworkSummary(
                stations.count { it.isKnown },
                stations.count { !it.isKnown },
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
                unitWeightMse = round2(unitWeightMm),
                vtpv = round4(vtpv),
                redundancy = redundancy,
                strippedObservationCount = 0,
                effectiveObservationCount = 0,
                unknownCount = n,
                degreesOfFreedom = redundancy,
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
        // An index outside the observation list falls back to the factor for no known ends.
        val obs = observations.getOrNull(index) ?: return 0.35 / max(weight, 1.0e-12)
        val backIndex = stationIndexByName[obs.station] ?: -1
        val foreIndex = stationIndexByName[obs.target] ?: -1
        val backKnown = project.stations.getOrNull(backIndex)?.let { isKnownElevation(it.type) } == true
        val foreKnown = project.stations.getOrNull(foreIndex)?.let { isKnownElevation(it.type) } == true
        // More known ends give a larger share of 1/p.
        val scatter = when {
            backKnown && foreKnown -> 0.85
            backKnown || foreKnown -> 0.55
            else -> 0.35
        }
        return scatter / max(weight, 1.0e-12)
    }

    private fun addNormal(
        row: List<Pair<Int, Double>>,
        consts: Double,
        weight: Double,
        normal: Array<DoubleArray>,
        rhs: DoubleArray,
    ) {
        // This is the sparse form of the dense accumulation above. The row lists only its non-zero
        // (index, coefficient) pairs.
        for ((i, ai) in row) {
            rhs[i] += ai * weight * consts
            for ((j, aj) in row) {
                normal[i][j] += ai * weight * aj
            }
        }
    }

}
