/*
 * Station record holding a type label, nullable coordinates, and separate flags for known position
 * and known elevation.
 */
package cn.torrotec.app.domain.model

data class StationResult(
    val name: String,
    val typeLabel: String,
    val x: Double?,
    val y: Double?,
    val z: Double?,
    val isKnown: Boolean,
    val isElevationKnown: Boolean
)
