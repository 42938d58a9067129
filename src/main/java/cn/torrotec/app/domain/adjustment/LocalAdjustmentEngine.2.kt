package cn.torrotec.app.domain.adjustment

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.NetworkMethod
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.tan

class LocalAdjustmentEngine {
    private fun withTrigHeightObservations(project: RawProjectFile, scheme: AdjustmentScheme): RawProjectFile {
        // Any other leveling method returns the project unchanged, so no heights are derived.
        if (scheme.levelingMethod != "trig" && scheme.levelingMethod != "trigonometric") return project
        val stationByName: Map<String?, RawStation> = project.stations.associateBy { it.name }
        return project.copy(
            observations = project.observations.map { obs: RawObservation ->
                val vangle = obs.vangle ?: return@map obs
                val station = stationByName[obs.station]
                val rad = AdjustmentMath.dmsNumberToRadians(vangle)
                // Fall back to the slope distance reduced to the horizontal when no distance is given
                val horizontal = (obs.distance ?: 0.0).let { d ->
                    if (d <= 0.0 && (obs.slopeDistance ?: 0.0) > 0.0) (obs.slopeDistance ?: 0.0) * cos(abs(rad)) else d
                }
                // Observations with no positive horizontal or slope distance are kept as they are.
                if (horizontal <= 0.0) return@map obs
                // A station missing from the project contributes zero instrument height.
                val i = station?.instrumentHeight ?: 0.0
                val l = obs.targetHeight ?: 0.0
                // Earth curvature and refraction correction, earth radius 6370 km
                val curvature = (1.0 - scheme.refractionCoeff) * horizontal * horizontal / 6.37e6 / 2.0
                // Example: horizontal 1000 m with refraction coefficient 0.14 gives a correction
                // of 0.86 × 1e6 / 6.37e6 / 2 ≈ 0.0675 m.
                obs.copy(distance = horizontal, height = horizontal * tan(rad) + curvature + i - l)
            },
        )
    }

    private fun inferMethod(project: RawProjectFile): NetworkMethod {
        val hasDirection = project.observations.any { (it.direction ?: 0.0) > 0.0 }
        val hasHeight = project.observations.any { it.height != null }
        val hasDistance = project.observations.any { (it.distance ?: 0.0) > 0.0 }
        return when {
            // Directions, or distances without heights, mean a plane network, and adding heights
            // makes it mixed. Anything else, including no observations, is treated as leveling.
            hasDirection || (hasDistance && !hasHeight) -> if (hasHeight) NetworkMethod.Mixed else NetworkMethod.Planar
            else -> NetworkMethod.Leveling
        }
    }

    private fun isKnownPlanar(type: Int?): Boolean {
        val control = type ?: 0
        // True for codes 10 to 19, and also for 4.
        return control / 10 == 1 || control in setOf(4, 14)
    }

    private fun isKnownElevation(type: Int?): Boolean {
        val control = type ?: 0
        // True whenever the last digit is 1.
        return control % 10 == 1 || control == 11
    }

    private fun stationTypeLabel(type: Int?): String =
        when (type) {
            1, 3, 4, 10, 11, 13, 14 -> "已知点"
            else -> "未知点"
        }
}
