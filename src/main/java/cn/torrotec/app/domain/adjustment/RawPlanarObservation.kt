/*
 * One observation from station to target, with optional direction and distance.
 */
package cn.torrotec.app.domain.adjustment

internal data class RawPlanarObservation(
    val station: String,
    val target: String,
    val direction: Double?,
    val distance: Double?,
)
