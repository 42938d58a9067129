package cn.torrotec.app.ui.results

/**
 * Five on/off switches for graph layers, all enabled by default.
 */
internal data class GraphLayerOptions(
    val networkLines: Boolean = true,
    val pointLabels: Boolean = true,
    val precisionEllipses: Boolean = true,
    val closureRoutes: Boolean = true,
    val grossErrors: Boolean = true
)
