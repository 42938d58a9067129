package cn.torrotec.app.domain.adjustment

/**
 * One station-to-target observation whose direction, distance and height may each be null.
 */
internal data class IosEngineObservation(
    val station: String,
    val target: String,
    val direction: Double?,
    val distance: Double?,
    val height: Double?
)
