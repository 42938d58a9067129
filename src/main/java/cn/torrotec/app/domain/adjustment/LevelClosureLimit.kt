package cn.torrotec.app.domain.adjustment

/**
 * Pairs a closure value and its limit with a total distance.
 */
internal data class LevelClosureLimit(
    val value: Double,
    val limit: Double,
    val totalDist: Double
)
