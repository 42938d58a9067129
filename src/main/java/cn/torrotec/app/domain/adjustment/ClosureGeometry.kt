package cn.torrotec.app.domain.adjustment

/**
 * Pairs an integer type with an ordered list of point names.
 */
internal data class ClosureGeometry(
    val type: Int,
    val points: List<String>
)
