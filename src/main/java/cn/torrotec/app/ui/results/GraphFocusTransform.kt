package cn.torrotec.app.ui.results

import androidx.compose.ui.geometry.Offset

/**
 * Pairs a zoom factor with a pan offset as one immutable value.
 */
internal data class GraphFocusTransform(
    val zoom: Float,
    val pan: Offset
)
