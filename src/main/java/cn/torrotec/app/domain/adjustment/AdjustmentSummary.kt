/*
 * Holds a project's name, network type and its station, known-point and observation counts.
 */
package cn.torrotec.app.domain.adjustment

data class AdjustmentSummary(
    val projectName: String,
    val stationCount: Int,
    val knownPointCount: Int,
    val observationCount: Int,
    val networkType: String
)
