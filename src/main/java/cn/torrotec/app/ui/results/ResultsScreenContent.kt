/*
 * Renders the results screen body: a folder tab bar above a content box that fills the remaining
 * height and shows one tab's content, chosen by the selected index. All state comes from the
 * caller as mutable holders. The graph tab gets plain values and callbacks that write back into
 * those holders, so zoom, pan, layers and selections outlive tab switches. Choosing a closure
 * clears the station and gross-error selections and may refocus the view, using the canvas size
 * last reported through onCanvasSize.
 */
package cn.torrotec.app.ui.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.GrossErrorRecord

/**
 * 处理结果页正文区域。
 *
 * 页签依次为：平差图、闭合差、测量报告、分析。
 */
@Composable
internal fun ResultsScreenContent(
    tabs: List<String>,
    selectedTab: MutableIntState,
    result: AdjustmentResult,
    canvasZoom: MutableFloatState,
    canvasPan: MutableState<Offset>,
    legendExpanded: MutableState<Boolean>,
    showLayerPanel: MutableState<Boolean>,
    graphLayers: MutableState<GraphLayerOptions>,
    showClosurePicker: MutableState<Boolean>,
    selectedClosure: MutableState<ClosureRecord?>,
    selectedStationName: MutableState<String?>,
    selectedGrossErrorRecord: MutableState<GrossErrorRecord?>,
    graphCanvasSize: MutableState<IntSize>
) {
    // The tab bar takes its natural height, and the content box's weight(1f) gives it all
    // remaining space in the column.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 页签栏
        ResultFolderTabs(tabs = tabs, selectedTab = selectedTab.intValue, onSelect = { selectedTab.intValue = it })

        // 内容区
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Index 0 is the graph, 1 closures, 2 report and 3 analysis; any other value matches
            // no branch and leaves the box empty.
            when (selectedTab.intValue) {
                // Zoom stays within 0.55 to 12. The buttons multiply or divide by 1.28, so 10 ×
                // 1.28 = 12.8 is capped to 12, and 0.6 / 1.28 ≈ 0.469 is raised to 0.55. A gesture
                // clamps previousZoom × zoomChange to the same range. Pan is computed from the old
                // and clamped zoom before the new zoom is stored. Reset restores zoom 1 and zero
                // pan and clears the closure, but keeps the station and gross-error selections.
                0 -> GraphTabContent(
                    result = result,
                    canvasZoom = canvasZoom.floatValue,
                    canvasPan = canvasPan.value,
                    legendExpanded = legendExpanded.value,
                    showLayerPanel = showLayerPanel.value,
                    graphLayers = graphLayers.value,
                    showClosurePicker = showClosurePicker.value,
                    selectedClosure = selectedClosure.value,
                    onToggleLegend = { legendExpanded.value = !legendExpanded.value },
                    onToggleLayerPanel = { showLayerPanel.value = !showLayerPanel.value },
                    onLayerOptionsChange = { graphLayers.value = it },
                    onToggleClosurePicker = { showClosurePicker.value = !showClosurePicker.value },
                    onClosureSelected = { record ->
                        selectedClosure.value = record
                        if (record != null) {
                            // copy keeps the user's other layer choices and only turns on the closure
                            // route layer.
                            graphLayers.value = graphLayers.value.copy(
                                closureRoutes = true
                            )
                            // A chosen closure replaces any station or gross-error selection. A
                            // null record only clears the closure and leaves these selections and
                            // the view untouched.
                            selectedStationName.value = null
                            selectedGrossErrorRecord.value = null
                            // The size is whatever onCanvasSize last stored. When
                            // closureFocusTransform returns null, zoom and pan keep their current
                            // values.
                            closureFocusTransform(result, record, graphCanvasSize.value)?.let { focus ->
                                canvasZoom.floatValue = focus.zoom
                                // Zoom and pan are set from the same focus object, so they always
                                // change together. The focus zoom bypasses the 0.55 to 12 clamp
                                // used by the buttons and gestures.
                                canvasPan.value = focus.pan
                            }
                        }
                    },
                    onResetView = {
                        canvasZoom.floatValue = 1f
                        canvasPan.value = Offset.Zero
                        selectedClosure.value = null
                    },
                    onZoomIn = { canvasZoom.floatValue = (canvasZoom.floatValue * 1.28f).coerceAtMost(12f) },
                    onZoomOut = { canvasZoom.floatValue = (canvasZoom.floatValue / 1.28f).coerceAtLeast(0.55f) },
                    onZoomGesture = { centroid, zoomChange, pan, viewportSize ->
                        val previousZoom = canvasZoom.floatValue
                        val nextZoom = (previousZoom * zoomChange).coerceIn(0.55f, 12f)
                        canvasPan.value = anchoredGraphPanAfterZoom(
                            previousPan = canvasPan.value,
                            previousZoom = previousZoom,
                            nextZoom = nextZoom,
                            zoomCentroid = centroid,
                            gesturePan = pan,
                            size = viewportSize
                        )
                        canvasZoom.floatValue = nextZoom
                    },
                    onSelectGrossError = { selectedGrossErrorRecord.value = it },
                    onCanvasSize = { graphCanvasSize.value = it },
                    onSelectStation = { name ->
                        selectedGrossErrorRecord.value = null
                        selectedStationName.value = name
                    }
                )
                // These tabs receive only the result and no view state, so showing them leaves the
                // graph's zoom, pan, layer and selection holders unchanged for when tab 0 is shown
                // again.
                1 -> ClosuresTabContent(result = result)
                2 -> ReportTabContent(result = result)
                3 -> AnalysisTabContent(result = result)
            }
        }
    }
}
