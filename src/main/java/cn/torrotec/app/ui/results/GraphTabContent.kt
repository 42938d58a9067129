/*
 * Draws an adjustment result as a zoomable, pannable network graph, with a tool row, layer and
 * closure pickers, a legend and the result message. graphStationPositions fits station coordinates
 * into the canvas at zoom 1. Drawing and tap hit-testing both pass those base positions through
 * graphToScreen with the current zoom and pan, so what is drawn and what is tappable agree. Zoom,
 * pan, panel visibility, layer flags and the chosen closure all belong to the caller and arrive as
 * parameters; every control only reports back through a callback. anchoredGraphPanAfterZoom and
 * closureFocusTransform compute new transforms for the caller to store.
 */
package cn.torrotec.app.ui.results

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.NetworkMethod
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Hit radius for taps, converted to pixels inside the tap handler. A station, or a gross-error
 * midpoint, farther than this from the touch point is ignored.
 */
private val TapRadius = 24.dp

/**
 * Station positions at zoom 1 and no pan, fitted into [size]. The engine measures azimuths from
 * the Y axis towards X, so Y points north and X east: X runs right and Y runs up. A network without
 * two distinct plane positions (a levelling net stores 0, 0) is laid out on a circle in station
 * order.
 */
internal fun graphStationPositions(result: AdjustmentResult, size: IntSize): Map<String, Offset> {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    // Only stations with both coordinates count as planar. In the fitted layout the others get no
    // position and are skipped wherever positions are looked up.
    val planar = result.stations.filter { it.x != null && it.y != null }
    // Counts distinct coordinate pairs, so repeated points don't make a network look spread out;
    // for example, three stations all at (0, 0) give 1.
    val distinct = planar.map { it.x to it.y }.distinct().size
    if (result.method == NetworkMethod.Leveling || distinct < 2) {
        // Using 0.42 of the shorter side keeps the ring and its labels inside the canvas. The
        // floor of 1 keeps the radius nonzero on a zero-size canvas.
        val radius = (min(width, height) * 0.42f).coerceAtLeast(1f)
        return result.stations.mapIndexed { index, station ->
            val angle = 2 * PI * index / result.stations.size - PI / 2
            station.name to Offset(width / 2f + radius * cos(angle).toFloat(), height / 2f + radius * sin(angle).toFloat())
        }.toMap()
    }
    // Here distinct is at least 2, so planar is not empty: minOf and maxOf can't throw, and the !!
    // only touch stations that were filtered for non-null values.
    val minX = planar.minOf { it.x!! }
    val maxX = planar.maxOf { it.x!! }
    val minY = planar.minOf { it.y!! }
    val maxY = planar.maxOf { it.y!! }
    // The 1e-9 floor keeps the division finite when every station shares one axis value, for
    // example a north–south line whose spanX is 0.
    val spanY = (maxY - minY).coerceAtLeast(1e-9)
    val spanX = (maxX - minX).coerceAtLeast(1e-9)
    // The network fills 84 % of the shorter fit, leaving a margin for markers and labels.
    val scale = (0.84 * min(width / spanX, height / spanY)).coerceAtLeast(1e-9)
    // Centres the scaled network. For example, width 1000, height 500 and spans of 100 each give
    // scale = 0.84·min(10, 5) = 4.2, a 420 px square, offsetX = 290 and offsetY = 40.
    val offsetX = (width - spanX * scale) / 2.0
    val offsetY = (height - spanY * scale) / 2.0
    // Using maxY - y flips north to the top, because pixel y grows downward; the station with maxY
    // lands on offsetY. If two stations share a name, the later one's position wins.
    return planar.associate { station ->
        station.name to Offset(
            (offsetX + (station.x!! - minX) * scale).toFloat(),
            (offsetY + (maxY - station.y!!) * scale).toFloat()
        )
    }
}

/** Screen point of a base position: zoom about the viewport centre, then pan. */
private fun graphToScreen(base: Offset, zoom: Float, pan: Offset, size: IntSize): Offset {
    // Zoom 1 with zero pan returns base unchanged. For example, on a 1000×500 canvas, base (600,
    // 300) with zoom 2 and pan (10, 0) gives (500, 250) + (10, 0) + (100, 50)·2 = (710, 350).
    val center = Offset(size.width / 2f, size.height / 2f)
    return center + pan + (base - center) * zoom
}

/**
 * Pan after a pinch, so the point under the gesture centroid stays under the fingers (moved by the
 * gesture's own pan).
 */
internal fun anchoredGraphPanAfterZoom(
    previousPan: Offset,
    previousZoom: Float,
    nextZoom: Float,
    zoomCentroid: Offset,
    gesturePan: Offset,
    size: IntSize
): Offset {
    val center = Offset(size.width / 2f, size.height / 2f)
    // Inverts graphToScreen to find the base-space offset from centre of the point now under the
    // centroid; previousZoom must not be 0.
    val anchor = (zoomCentroid - center - previousPan) / previousZoom
    // Solves graphToScreen for the pan that puts that anchor at centroid + gesturePan at nextZoom.
    // Example on 1000×500 with centroid (600, 250), pan 0, zoom 1 going to 2 and no gesture pan:
    // anchor is (100, 0) and the result is (600, 250) − (500, 250) − (200, 0) = (−100, 0).
    // graphToScreen then maps the anchor back to (600, 250).
    return zoomCentroid + gesturePan - center - anchor * nextZoom
}

/**
 * Zoom and pan that centre the closure's route in the canvas; null when the canvas has no size yet
 * or none of the route's points is placed.
 */
internal fun closureFocusTransform(result: AdjustmentResult, record: ClosureRecord, canvasSize: IntSize): GraphFocusTransform? {
    // An unlaid-out canvas would make graphStationPositions fit into zero size, so the caller gets
    // null and keeps its current view.
    if (canvasSize.width <= 0 || canvasSize.height <= 0) return null
    val positions = graphStationPositions(result, canvasSize)
    // Route names with no position, such as unknown or non-planar stations, are left out of the
    // bounding box.
    val points = record.path.mapNotNull { positions[it] }
    if (points.isEmpty()) return null
    val left = points.minOf { it.x }
    val right = points.maxOf { it.x }
    val top = points.minOf { it.y }
    val bottom = points.maxOf { it.y }
    // The route's box fills 70 % of the tighter canvas dimension, and a box side under 1 px counts
    // as 1. For example, a 200×100 box in 1000×500 gives 0.7·min(5, 5) = 3.5. A single-point route
    // gives 0.7·500 = 350, which is clamped to 12.
    val zoom = (0.7f * min(canvasSize.width / max(right - left, 1f), canvasSize.height / max(bottom - top, 1f))).coerceIn(0.55f, 12f)
    val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
    // Pan = (centre − box centre)·zoom. Through graphToScreen this gives centre + pan + (box
    // centre − centre)·zoom = centre, so the route lands in the middle.
    return GraphFocusTransform(zoom, (center - Offset((left + right) / 2f, (top + bottom) / 2f)) * zoom)
}

/** ddd.mmss as stored by the engine, to decimal degrees. */
private fun dmsToDegrees(value: Double): Double {
    val degrees = floor(value)
    // The 1e-9 nudge keeps a minutes fraction that is stored just below its decimal value from
    // flooring one minute short.
    val minutes = floor((value - degrees) * 100 + 1e-9)
    val seconds = ((value - degrees) * 100 - minutes) * 100
    // For example, 45.3030 splits into 45°, 30′ and 30″, giving 45 + 0.5 + 0.008333 ≈ 45.508333.
    return degrees + minutes / 60 + seconds / 3600
}

/**
 * Holds no state of its own: the caller must feed back new canvasZoom, canvasPan, layer options
 * and panel flags for anything on screen to change.
 */
@Composable
internal fun GraphTabContent(
    result: AdjustmentResult,
    canvasZoom: Float,
    canvasPan: Offset,
    legendExpanded: Boolean,
    showLayerPanel: Boolean,
    graphLayers: GraphLayerOptions,
    showClosurePicker: Boolean,
    selectedClosure: ClosureRecord?,
    onToggleLegend: () -> Unit,
    onToggleLayerPanel: () -> Unit,
    onLayerOptionsChange: (GraphLayerOptions) -> Unit,
    onToggleClosurePicker: () -> Unit,
    onClosureSelected: (ClosureRecord?) -> Unit,
    onResetView: () -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomGesture: (Offset, Float, Offset, IntSize) -> Unit,
    onSelectGrossError: (GrossErrorRecord) -> Unit,
    onCanvasSize: (IntSize) -> Unit,
    onSelectStation: (String) -> Unit,
) {
    // Kept across recompositions and used to lay out the station labels drawn on the canvas.
    val textMeasurer = rememberTextMeasurer()
    // Gesture handlers live as long as the canvas, so they read the latest values through these.
    val zoom by rememberUpdatedState(canvasZoom)
    val pan by rememberUpdatedState(canvasPan)
    // Only records above Normal are drawn or tappable. The list comes from result, and the tap
    // handler restarts whenever result changes, so the handler never sees a stale list.
    val flagged = result.grossErrorRecords.filter { it.level != GrossErrorLevel.Normal }
    Column(Modifier.fillMaxSize().background(ADColors.surface).padding(ADSpacing.sm), verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The layer and closure buttons show as active while their panels are open; the zoom
            // and reset buttons always pass false.
            GraphToolButton(ADIcons.layers, "图层", showLayerPanel, onToggleLayerPanel)
            GraphToolButton(ADIcons.closureRoute, "闭合路线", showClosurePicker, onToggleClosurePicker)
            GraphToolButton(ADIcons.add, "放大", false, onZoomIn)
            GraphToolButton(Icons.Outlined.Remove, "缩小", false, onZoomOut)
            GraphToolButton(ADIcons.reset, "复位", false, onResetView)
            // Shows the current zoom to two decimals, for example 1.5 as 1.50x. The weight gives
            // this text the row's leftover width.
            Text(
                "%.2fx".format(canvasZoom),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = ADColors.textSecondary,
                maxLines = 1,
            )
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(ADRadius.md))
                .background(ADColors.background)
                .border(1.dp, ADColors.stroke, RoundedCornerShape(ADRadius.md))
        ) {
            // onSizeChanged reports the pixel size so the caller can pass it to
            // closureFocusTransform. The gesture handlers read size from their own pointer scope
            // instead.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .testTag("resultsGraphCanvas")
                    .onSizeChanged(onCanvasSize)
                    .pointerInput(result) {
                        // Keyed only on result, so this detector survives zoom and pan changes.
                        // Note the argument order: each step passes centroid, zoom factor, pan and
                        // canvas size. The rotation value is ignored.
                        detectTransformGestures { centroid, gesturePan, gestureZoom, _ ->
                            onZoomGesture(centroid, gestureZoom, gesturePan, size)
                        }
                    }
                    .pointerInput(result, graphLayers) {
                        // Keyed on result and graphLayers because the handler reads both; zoom and
                        // pan come through the updated states, so a view change needs no restart.
                        detectTapGestures { tap ->
                            val positions = graphStationPositions(result, size)
                            fun screen(name: String) = positions[name]?.let { graphToScreen(it, zoom, pan, size) }
                            // The nearest station within TapRadius wins. For example, with
                            // stations 10 px and 20 px from the tap and a 24 px radius, both
                            // qualify and the 10 px station is selected.
                            val station = positions.keys
                                .mapNotNull { name -> screen(name)?.let { name to (it - tap).getDistance() } }
                                .filter { it.second <= TapRadius.toPx() }
                                .minByOrNull { it.second }
                            if (station != null) {
                                onSelectStation(station.first)
                                // A station hit takes priority, so a gross-error midpoint lying
                                // under a station can't be picked.
                                return@detectTapGestures
                            }
                            // A gross error is hit through the midpoint of its line, the same
                            // point where the draw block puts its dot, and only while that layer
                            // is visible.
                            if (graphLayers.grossErrors) {
                                flagged.mapNotNull { record ->
                                    val from = screen(record.station) ?: return@mapNotNull null
                                    val to = screen(record.target) ?: return@mapNotNull null
                                    record to ((from + to) / 2f - tap).getDistance()
                                }.filter { it.second <= TapRadius.toPx() }.minByOrNull { it.second }?.let { onSelectGrossError(it.first) }
                            }
                        }
                    }
            ) {
                // Truncates the draw scope's float size to an IntSize, so the layout input matches
                // what the gesture handlers use.
                val intSize = IntSize(size.width.toInt(), size.height.toInt())
                val positions = graphStationPositions(result, intSize).mapValues { graphToScreen(it.value, canvasZoom, canvasPan, intSize) }
                // Layers are painted in order: lines, routes, gross errors and ellipses first,
                // station markers and labels last. That keeps markers on top.
                if (graphLayers.networkLines) {
                    // Edges with an end that has no position are skipped. Known lines are drawn
                    // darker and thicker than the other edges.
                    result.graphEdges.forEach { edge ->
                        val from = positions[edge.station] ?: return@forEach
                        val to = positions[edge.target] ?: return@forEach
                        drawLine(
                            if (edge.isKnownLine) ADColors.textPrimary else ADColors.textTertiary,
                            from,
                            to,
                            strokeWidth = (if (edge.isKnownLine) 1.5.dp else 1.dp).toPx()
                        )
                    }
                }
                if (graphLayers.closureRoutes && selectedClosure != null) {
                    // Unplaced route points are dropped, so a segment joins the placed neighbours
                    // on either side of a gap.
                    val route = selectedClosure.path.mapNotNull { positions[it] }
                    route.zipWithNext().forEach { (from, to) -> drawLine(ADColors.primary, from, to, strokeWidth = 2.5.dp.toPx()) }
                }
                if (graphLayers.grossErrors) {
                    flagged.forEach { record ->
                        val from = positions[record.station] ?: return@forEach
                        val to = positions[record.target] ?: return@forEach
                        // Severe uses the danger colour; every other non-Normal level uses the
                        // warning colour.
                        val color = if (record.level == GrossErrorLevel.Severe) ADColors.danger else ADColors.warning
                        drawLine(color, from, to, strokeWidth = 2.dp.toPx())
                        drawCircle(color, 4.dp.toPx(), (from + to) / 2f)
                    }
                }
                if (graphLayers.precisionEllipses && result.ellipses.isNotEmpty()) {
                    // The largest semi-major axis is drawn 6 % of the shorter canvas side long.
                    val largest = result.ellipses.maxOf { it.e }.takeIf { it > 0 } ?: 1.0
                    // The scale ignores zoom, so ellipses keep their on-screen size while the
                    // network zooms. For example, a 1000×500 canvas with a largest e of 0.02 gives
                    // 0.06·500/0.02 = 1500, so e = 0.01 draws a 15 px semi-axis.
                    val scale = (0.06f * min(size.width, size.height) / largest).toFloat()
                    result.ellipses.forEach { ellipse ->
                        val center = positions[ellipse.name] ?: return@forEach
                        // The 1 px floor keeps very small or zero axes visible.
                        val a = (ellipse.e * scale).toFloat().coerceAtLeast(1f)
                        val b = (ellipse.f * scale).toFloat().coerceAtLeast(1f)
                        // T is the azimuth of the major axis from north, clockwise; the oval's
                        // major axis lies east before rotating.
                        rotate((dmsToDegrees(ellipse.t) - 90).toFloat(), center) {
                            // Before rotation the oval spans a to each side horizontally and b
                            // vertically around center.
                            drawOval(ADColors.success, Offset(center.x - a, center.y - b), Size(2 * a, 2 * b), style = Stroke(1.dp.toPx()))
                        }
                    }
                }
                // Stations with no position, such as non-planar ones in a planar layout, get no
                // marker and no label.
                result.stations.forEach { station ->
                    val at = positions[station.name] ?: return@forEach
                    // A station known in plane or in height gets the triangle. Any other station
                    // gets a ring that is first filled with the surface colour, so lines beneath
                    // it don't show through.
                    if (station.isKnown || station.isElevationKnown) {
                        drawKnownMarker(at, 6.dp.toPx())
                    } else {
                        drawCircle(ADColors.surface, 4.dp.toPx(), at)
                        drawCircle(ADColors.primary, 4.dp.toPx(), at, style = Stroke(1.5.dp.toPx()))
                    }
                    if (graphLayers.pointLabels) {
                        // Measured without bounds: a label may run past the canvas edge when zoomed.
                        drawText(
                            textMeasurer.measure(station.name, TextStyle(color = ADColors.textPrimary, fontSize = 12.sp)),
                            topLeft = at + Offset(5.dp.toPx(), -20.dp.toPx())
                        )
                    }
                }
            }
            // The panels stack in the top-right corner at 220 dp wide. Both can be open at once,
            // with layers above closures.
            Column(Modifier.align(Alignment.TopEnd).padding(ADSpacing.sm).width(220.dp)) {
                if (showLayerPanel) {
                    GraphPanel("图层") {
                        // Each row sends a copy with one flag flipped; the checkbox only changes
                        // once the caller stores that copy and passes it back.
                        GraphLayerRow("观测边", graphLayers.networkLines) { onLayerOptionsChange(graphLayers.copy(networkLines = it)) }
                        GraphLayerRow("点名", graphLayers.pointLabels) { onLayerOptionsChange(graphLayers.copy(pointLabels = it)) }
                        GraphLayerRow("误差椭圆", graphLayers.precisionEllipses) { onLayerOptionsChange(graphLayers.copy(precisionEllipses = it)) }
                        GraphLayerRow("闭合路线", graphLayers.closureRoutes) { onLayerOptionsChange(graphLayers.copy(closureRoutes = it)) }
                        GraphLayerRow("粗差", graphLayers.grossErrors) { onLayerOptionsChange(graphLayers.copy(grossErrors = it)) }
                    }
                }
                if (showClosurePicker) {
                    GraphPanel("闭合路线") {
                        // Capped at 240 dp and scrollable, so a long closure list can't cover the
                        // whole graph.
                        Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                            if (result.closureRecords.isEmpty()) {
                                Text("无闭合路线", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
                            }
                            // The 全部 row clears the selection, which removes the route overlay,
                            // and then closes the picker.
                            GraphPickerRow("全部", selectedClosure == null) {
                                onClosureSelected(null)
                                onToggleClosurePicker()
                            }
                            result.closureRecords.forEach { record ->
                                GraphPickerRow("#${record.id} ${record.geometry} ${record.points}", record == selectedClosure) {
                                    onClosureSelected(record)
                                    onToggleClosurePicker()
                                }
                            }
                        }
                    }
                }
            }
            // The whole legend box is clickable and toggles between the collapsed title and the
            // full list.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(ADSpacing.sm)
                    .clip(RoundedCornerShape(ADRadius.sm))
                    .background(ADColors.surface.copy(alpha = 0.92f))
                    .clickable(onClick = onToggleLegend)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(if (legendExpanded) "图例 ▾" else "图例 ▸", style = MaterialTheme.typography.labelMedium, color = ADColors.textPrimary)
                if (legendExpanded) {
                    GraphLegendRow(ADColors.textPrimary, "▲ 已知点")
                    GraphLegendRow(ADColors.primary, "● 待定点")
                    GraphLegendRow(ADColors.textTertiary, "— 观测边")
                    GraphLegendRow(ADColors.success, "◯ 误差椭圆")
                    GraphLegendRow(ADColors.primary, "━ 闭合路线")
                    GraphLegendRow(ADColors.danger, "━ 粗差观测")
                }
            }
        }
        // Limited to two lines with an ellipsis, so a long message can't squeeze the graph area.
        Text(
            result.message,
            style = MaterialTheme.typography.bodySmall,
            color = ADColors.textSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a filled triangle with its apex 1.1·half above at, its base 0.7·half below at, and a base
 * width of 2·half. With half = 6 dp it is 12 dp wide and 10.8 dp tall.
 */
private fun DrawScope.drawKnownMarker(at: Offset, half: Float) {
    val path = Path().apply {
        moveTo(at.x, at.y - half * 1.1f)
        lineTo(at.x + half, at.y + half * 0.7f)
        lineTo(at.x - half, at.y + half * 0.7f)
        close()
    }
    drawPath(path, ADColors.textPrimary)
}

/**
 * A 38 dp circular button. When active it swaps to the soft background and primary tint; the
 * description becomes the icon's content description.
 */
@Composable
private fun GraphToolButton(icon: ImageVector, description: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(if (active) ADColors.primarySoft else ADColors.surfaceMuted)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, tint = if (active) ADColors.primary else ADColors.textPrimary, modifier = Modifier.size(20.dp))
    }
}

/**
 * Shared panel frame: a bordered, rounded surface with a title above the given content, plus a
 * bottom gap that separates stacked panels.
 */
@Composable
private fun GraphPanel(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .padding(bottom = ADSpacing.sm)
            .clip(RoundedCornerShape(ADRadius.sm))
            .background(ADColors.surface)
            .border(1.dp, ADColors.stroke, RoundedCornerShape(ADRadius.sm))
            .padding(ADSpacing.sm)
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = ADColors.textPrimary)
        content()
    }
}

@Composable
private fun GraphLayerRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap on the row and a tap on the checkbox both report the flipped value, so the whole row
    // acts as one toggle.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = MaterialTheme.typography.bodyMedium, color = ADColors.textPrimary)
    }
}

@Composable
private fun GraphPickerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Each row is a single-line label; the selected row gets the soft background and primary
    // colour.
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ADRadius.sm))
            .background(if (selected) ADColors.primarySoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = if (selected) ADColors.primary else ADColors.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun GraphLegendRow(color: Color, label: String) {
    Text(label, style = MaterialTheme.typography.bodySmall, color = color)
}

/**
 * Lowered form of [GraphTabContent] for GraphTabContentCall: the pan arrives packed into a Long
 * (x in the high, y in the low 32 bits) and the callbacks untyped.
 */
@Suppress("UNCHECKED_CAST")
internal fun graphTabContentWithComposer(
    result: AdjustmentResult, canvasZoom: Float, packedPan: Long, legendExpanded: Boolean, showLayerPanel: Boolean,
    graphLayers: GraphLayerOptions, showClosurePicker: Boolean, selectedClosure: ClosureRecord, onToggleLegend: () -> Unit, onToggleLayerPanel: () -> Unit,
    onLayerOptionsChange: (Any) -> Unit, onToggleClosurePicker: () -> Unit, onClosureSelected: (Any) -> Unit, onResetView: () -> Unit, onZoomIn: () -> Unit,
    onZoomOut: () -> Unit, onZoomGesture: (Any, Any, Any, Any) -> Unit, onSelectGrossError: (Any) -> Unit, onCanvasSize: (Any) -> Unit,
    onSelectStation: (Any) -> Unit, changed: Int, defaultMask: Int, composer: Composer, changedFlags: Int
) = (@Composable {
    // The pan is unpacked by reinterpreting each 32-bit half of packedPan as a Float's bits, high
    // half as x and low half as y. A Long built from the bits of 3f and 4f therefore yields
    // Offset(3f, 4f). The untyped callbacks are wrapped in lambdas with the types GraphTabContent
    // expects.
    GraphTabContent(
        result, canvasZoom, Offset(Float.fromBits((packedPan ushr 32).toInt()), Float.fromBits(packedPan.toInt())), legendExpanded, showLayerPanel,
        graphLayers, showClosurePicker, selectedClosure, onToggleLegend, onToggleLayerPanel, { onLayerOptionsChange(it) }, onToggleClosurePicker, { it?.let(onClosureSelected) }, onResetView,
        onZoomIn, onZoomOut, { a, b, c, d -> onZoomGesture(a, b, c, d) }, { onSelectGrossError(it) }, { onCanvasSize(it) }, { onSelectStation(it) }
    )
} as (Composer, Int) -> Unit)(composer, changedFlags)
