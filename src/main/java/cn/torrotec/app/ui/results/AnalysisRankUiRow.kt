package cn.torrotec.app.ui.results

/**
 * Formats valueText once at construction: value 3.14159, places 2, unit "m" gives "3.14m".
 */
internal data class AnalysisRankUiRow(
    val name: String,
    val value: Double,
    val unit: String,
    val places: Int
) {
    val valueText: String = "%.${places}f%s".format(value, unit)
}
