package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.DirectionRecord
import cn.torrotec.app.domain.model.DistanceRecord
import cn.torrotec.app.domain.model.ErrorEllipse
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.HeightRecord
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.ObservationKind
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.StationResult
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

internal class LocalAdjustmentEngine(
    private val preprocessor: ObservationPreprocessor = ObservationPreprocessor(),
) {
    /**
     * Builds one error ellipse per station that has planar unknowns. Stations without an entry in
     * unknownIndexByStation get no ellipse. The ellipses keep station order.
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
            // Each unknown station owns two consecutive cofactor rows: x at 2*unknown and y at
            // 2*unknown + 1.
            val sx = 2 * unknown
            val sy = sx + 1
            val cxx = cofactor[sx][sx]
            val cyy = cofactor[sy][sy]
            val cxy = cofactor[sx][sy]
            // abs keeps sqrt defined when rounding leaves a diagonal entry slightly negative.
            val mx = unitWeightError * sqrt(abs(cxx))
            val my = unitWeightError * sqrt(abs(cyy))
            val mp = unitWeightError * sqrt(abs(cxx + cyy))
            // ee and ff are the eigenvalues of the 2x2 block [[cxx, cxy], [cxy, cyy]], so a and b
            // are the semi-axes. Example: cxx = 4, cyy = 1, cxy = 0 gives ee = 4 and ff = 1, so a
            // = 2·m0 and b = m0.
            val ee = (cxx + cyy + sqrt((cxx - cyy).pow(2.0) + 4.0 * cxy * cxy)) * 0.5
            val ff = (cxx + cyy - sqrt((cxx - cyy).pow(2.0) + 4.0 * cxy * cxy)) * 0.5
            val a = unitWeightError * sqrt(abs(ee))
            val b = unitWeightError * sqrt(abs(ff))
            // When cxy is effectively zero the axes already lie along x/y, and the angle is taken
            // as 0.
            val phi = if (abs(cxy) > 1e-30) atan2(ee - cyy, cxy) else 0.0
            // Folds the axis direction into [0, π), because an axis and its opposite describe the
            // same ellipse.
            val phiPositive = if (phi < 0.0) phi + PI else phi
            ellipseByIndex[index] = ErrorEllipse(
                point = stations[index].name,
                mx = round4(mx),
                my = round4(my),
                mp = round4(mp),
                a = round4(a),
                b = round4(b),
                phi = round6(iosRadiansToDms(phiPositive)),
            )
            mxByStation[index] = mx
            cyyByStation[index] = cyy
        }

        val adjacency = Array(stations.size) { BooleanArray(stations.size) }
        // Observation groups are indexed like stations. Targets not found in indexByName are
        // ignored. Links are stored both ways, so the matrix is symmetric.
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
        // Stations are visited in order, and each ellipse uses the linkedCyy left by earlier
        // iterations. The first ellipse emitted therefore always gets my = 0.
        for (i in stations.indices) {
            ellipseByIndex[i]?.let { current ->
                val my = sqrt(abs(linkedCyy)) * unitWeightError
                // mp is recomputed from the replaced my, so mp² = mx² + my².
                ellipses += current.copy(my = round4(my), mp = round4(hypot(mxByStation[i] ?: current.mx, my)))
            }
            for (j in i + 1 until stations.size) {
                // Pairs where both stations are known planar points never update linkedCyy.
                if (isKnownPlanar(stations[i].type) && isKnownPlanar(stations[j].type)) continue
                if (adjacency[i][j] || adjacency[j][i]) {
                    // A linked station with no unknowns resets the carried value to zero instead
                    // of keeping the previous one.
                    linkedCyy = if (unknownIndexByStation[j] != null) cyyByStation[j] ?: 0.0 else 0.0
                }
            }
        }
        return ellipses
    }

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
        // Floors of 0.001 keep every sigma positive, so the later normalisation never divides by
        // zero.
        val dirSigma = scheme.unitWeightError.coerceAtLeast(0.001)
        // The closure limit is treated as 3.29 standard errors, whether it comes from the user
        // value or from the grade.
        val heightSigma = if (scheme.enableLevelingClosure) {
            (scheme.levelingClosure / 3.29).coerceAtLeast(0.001)
        } else {
            (levelingLimit(scheme.levelingGrade) / 3.29).coerceAtLeast(0.001)
        }
        // Zero directions are skipped. Corrections that do not parse as numbers are skipped
        // silently.
        directionRecords.filterNot { it.isZero }.forEach { record ->
            record.correction.toDoubleOrNull()?.let { correction ->
                val ru = approximateRedundancy(
                    record.station,
                    record.target,
                    stationByName[record.station]?.isKnown == true,
                    stationByName[record.target]?.isKnown == true,
                )
                /**
                 * A redundancy stored on the record takes precedence over the geometric
                 * approximation.
                 */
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
        heightRecords.forEach { record ->
            val sigma = if (scheme.levelingWeightMethod == "station") {
                heightSigma
            } else {
                // Distance-based weighting scales sigma by the square root of the length in
                // thousands of units. Example: 4000 → sqrt(4) = 2, so 2·heightSigma. The floor of
                // 0.001 keeps zero-length legs at a nonzero sigma.
                sqrt((record.distance / 1000.0).coerceAtLeast(0.001)) * heightSigma
            }
            val ru = approximateRedundancy(
                record.station,
                record.target,
                stationByName[record.station]?.isElevationKnown == true,
                stationByName[record.target]?.isElevationKnown == true,
            )
            // Height records always use the approximate redundancy and carry no stored value.
            records += grossRecord(ObservationKind.Height, record.station, record.target, record.residual, "mm", sigma.coerceAtLeast(0.001), ru)
        }
        // Records with rn ≥ 3 come first, and each group is then ordered by rn descending.
        return records.sortedWith(
            compareByDescending<GrossErrorRecord> { it.rn >= 3.0 }
                .thenByDescending { it.rn },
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
        val resultByName = stationResults.associateBy { it.name }
        // Adjusted coordinates replace the raw ones where a result exists. Stations without a
        // result keep their project values.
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
        // Stations whose type ends in digit 1 count as elevated.
        val elevatedCount = stations.count { it.type % 10 == 1 }
        val mo = scheme.unitWeightError
        val mLimit = scheme.angleClosureMultiplier
        val levelValues = scheme.levelLimitValues
        // coerceIn throws on an empty range, so levelLimitValues must not be empty.
        val levelIdx = scheme.levelLimitIndex.coerceIn(levelValues.indices)

        val geometries = (
            iosZdDbxGeometries(stations, stationObs, conn, indexByName) +
                iosGcbhhGeometries(stations, conn) +
                iosFhdxGeometries(stations, observations, conn, indexByName)
            )

        val result = mutableListOf<ClosureRecord>()
        // no advances only when a record is actually added, so numbering stays contiguous even
        // when a geometry yields nothing.
        var no = 0
        for (geo in geometries) {
            when (geo.type) {
                // For this geometry, both the limit and the value are multiplied by 100000 before
                // rounding. The value goes in the last field, not in the angle-closure field.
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

                5 -> {
                    val accord = iosComputeAccordError(stations, stationObs, geo.points, indexByName, mLimit, mo)
                    val closeRing = iosComputeCloseRingError(stations, stationObs, geo.points, indexByName, mLimit, mo, knownPlanarCount)
                    val noAzimuth = iosComputeCloseZddbx(stations, stationObs, geo.points, indexByName, mLimit, mo)
                    // Precedence is attached traverse, then closed ring, then no-azimuth traverse.
                    // The route label and the limit follow the same order.
                    val primary = accord ?: closeRing ?: noAzimuth
                    if (primary != null) {
                        val route = when {
                            accord != null -> "附合导线"
                            closeRing != null -> "闭合环"
                            else -> "无定向导线"
                        }
                        // The angle closure of the chosen computation is passed on for use in the
                        // coordinate closure.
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

                6 -> {
                    // One geometry of this type can produce two records, one closed route and one
                    // attached route, each numbered separately.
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
                    // This check runs whether or not the closed-route check produced a record.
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
}
