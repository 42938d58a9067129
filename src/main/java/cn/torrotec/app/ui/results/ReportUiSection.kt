/*
 * Holds one titled table for a results report: a list of column headers plus rows of cell strings.
 */
package cn.torrotec.app.ui.results

internal data class ReportUiSection(
    val title: String,
    val columns: List<String>,
    val rows: List<List<String>>,
)
