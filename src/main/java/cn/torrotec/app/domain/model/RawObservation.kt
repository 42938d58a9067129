/*
 * Holds one serializable record of readings taken from a station to a target, each reading
 * optional and defaulting to null.
 */
package cn.torrotec.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RawObservation(
    val station: String,
    val target: String,
    val direction: Double? = null,
    val distance: Double? = null,
    val height: Double? = null,
    val slopeDistance: Double? = null,
    val vangle: Double? = null,
    val targetHeight: Double? = null,
    val isDisabled: Boolean? = null,
    val treatmentNote: String? = null,
    val treatmentType: String? = null
) {
    /**
     * A null flag counts as not disabled, so only an explicit true excludes this observation.
     */
    fun isDisabledForAdjustment(): Boolean = isDisabled == true
}
