package cn.torrotec.app.domain.adjustment

/**
 * An immutable holder of six values: fx, fy, fd, totalDist, k and avgDist.
 */
internal data class CoordClosure(
    val fx: Double,
    val fy: Double,
    val fd: Double,
    val totalDist: Double,
    val k: Long,
    val avgDist: Double
)
