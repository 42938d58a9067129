package cn.torrotec.app.domain.adjustment

/**
 * Immutable coordinate triple; only z is optional.
 */
private data class PlanarSeedCoordinate(
    val x: Double,
    val y: Double,
    val z: Double?,
)
