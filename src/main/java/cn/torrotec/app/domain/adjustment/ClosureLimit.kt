package cn.torrotec.app.domain.adjustment

/**
 * Pairs a computed closure value with its allowed limit.
 */
internal data class ClosureLimit(
    val value: Double,
    val limit: Double
)
