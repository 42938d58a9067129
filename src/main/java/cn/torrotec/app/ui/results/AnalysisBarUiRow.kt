/*
 * One bar row: name, numeric value, display text and danger flag.
 */
package cn.torrotec.app.ui.results

internal data class AnalysisBarUiRow(
    val name: String,
    val value: Double,
    val valueText: String,
    val danger: Boolean = false
)
