/*
 * Immutable holder for one closure check's results; the generated equality and copy use all
 * fifteen constructor fields.
 */
package cn.torrotec.app.domain.model

/**
 * hClosure, angleClosure and logClosure are nullable, so callers must handle their absence.
 */
data class ClosureRecord(
    val id: Int,
    val geometry: String,
    val points: String,
    val fx: Double,
    val fy: Double,
    val fd: Double, // 闭合差
    val totalDist: Double, // 总长度或坐标增量
    val k: Long, // 分母
    val avgDist: Double, // 每站平均边长或每点平均边长
    val hClosure: Double?, // 高差闭合差
    val pointCount: Int,
    val limit: Double,
    val path: List<String>,
    val angleClosure: Double?,
    val logClosure: Double?,
)
