/*
 * Immutable x, y coordinate with an optional z value.
 */
package cn.torrotec.app.domain.adjustment

internal data class PlanarSeedCoordinate(
    val x: Double,
    val y: Double,
    val z: Double?,
)
