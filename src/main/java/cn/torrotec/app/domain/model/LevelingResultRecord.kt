/*
 * Immutable named result row in which correction and adjusted height difference may be null.
 */
package cn.torrotec.app.domain.model

data class LevelingResultRecord(
    val name: String,
    val correction: Double?,
    val adjustedHeightDiff: Double?,
    val rmse: Double,
    val height: Double,
    val note: String
)
