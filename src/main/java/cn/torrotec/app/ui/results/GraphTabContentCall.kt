package cn.torrotec.app.ui.results

import androidx.compose.runtime.Composer
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.ClosureRecord

/**
 * Holds every argument so the results content can be run again later with a fresh Composer. The
 * captured changed and defaultMask are kept apart from the changedFlags given on each call.
 */
internal class GraphTabContentCall(private val result: AdjustmentResult, private val canvasZoom: Float, private val packedPan: Long, private val legendExpanded: Boolean, private val showLayerPanel: Boolean, private val graphLayers: GraphLayerOptions, private val showClosurePicker: Boolean, private val selectedClosure: ClosureRecord, private val onToggleLegend: () -> Unit, private val onToggleLayerPanel: () -> Unit, private val onLayerOptionsChange: (Any) -> Unit, private val onToggleClosurePicker: () -> Unit, private val onClosureSelected: (Any) -> Unit, private val onResetView: () -> Unit, private val onZoomIn: () -> Unit, private val onZoomOut: () -> Unit, private val onZoomGesture: (Any, Any, Any, Any) -> Unit, private val onSelectGrossError: (Any) -> Unit, private val onCanvasSize: (Any) -> Unit, private val onSelectStation: (Any) -> Unit, private val changed: Int, private val defaultMask: Int) : Function2<Composer,Int,Unit> {
  override fun invoke(composer: Composer, changedFlags: Int) {
    // Passes the captured values unchanged, then the composer and flags from this call.
    graphTabContentWithComposer(result, canvasZoom, packedPan, legendExpanded, showLayerPanel, graphLayers, showClosurePicker, selectedClosure, onToggleLegend, onToggleLayerPanel, onLayerOptionsChange, onToggleClosurePicker, onClosureSelected, onResetView, onZoomIn, onZoomOut, onZoomGesture, onSelectGrossError, onCanvasSize, onSelectStation, changed, defaultMask, composer, changedFlags)
  }
}
