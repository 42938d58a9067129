package cn.torrotec.app.domain.adjustment

/**
 * Pairs a computed closure value with its allowed limit.
 */
private data class ClosureLimit(
    val value: Double,
    val limit: Double
)
