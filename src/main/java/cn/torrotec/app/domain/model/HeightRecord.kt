/*
 * Immutable station–target row holding distance, observed and adjusted heights, and residual.
 */
package cn.torrotec.app.domain.model

data class HeightRecord(
    val station: String,
    val target: String,
    val distance: Double,
    val observedHeight: Double,
    val residual: Double,
    val adjustedHeight: Double
)
