/*
 * Draws the station editor cards and small shared pieces of the input screen. StationRow shows a
 * clickable summary header and, only when expanded, form rows for the station and each of its
 * observations. Every change is reported as a full copied RawStation or RawObservation through
 * callbacks, and nothing is kept here except text being typed. NumberFormRow and formatNumber
 * convert between Double? values and text. InlineAddCard draws a tappable add card, and
 * DataTableRow draws one line of the overview table.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADChoiceGroup
import cn.torrotec.app.core.design.ADCircleIconButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormRow
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawStation

// Station type codes offered in the editor: tens digit 1 = known XY, units digit 1 = known H.
private val stationTypeOptions = listOf("0" to "未知点", "10" to "平面已知", "1" to "高程已知", "11" to "三维已知")

/**
 * One station card: the header toggles the editor, which holds the station's fields and the
 * observations measured from it. Observation callbacks take indices into the whole project.
 */
@Composable
internal fun StationRow(
    station: RawStation,
    observations: List<Pair<Int, RawObservation>>,
    isTrigHeightMode: Boolean,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onStationChange: (RawStation) -> Unit,
    onDeleteStation: () -> Unit,
    onAddObservation: () -> Unit,
    onObservationChange: (Int, RawObservation) -> Unit,
    onDeleteObservation: (Int) -> Unit,
) {
    ADSectionCard {
        // The whole header row acts as the expand toggle.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleExpanded),
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(station.name, color = ADColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // A null type counts as 0, the unknown point. An unlisted code such as 5 shows the
                // raw code instead of a label. The count is the number of observations the caller
                // matched to this station.
                Text(
                    "${stationTypeOptions.firstOrNull { it.first == (station.type ?: 0).toString() }?.second ?: "类型 ${station.type}"} · ${observations.size} 条观测",
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                imageVector = if (expanded) ADIcons.expandLess else ADIcons.expandMore,
                contentDescription = if (expanded) "收起" else "展开",
                tint = ADColors.textSecondary,
            )
        }
        // Collapsed cards stop after the header. The editor below is composed only when expanded,
        // so its remembered text is dropped when the card collapses.
        if (!expanded) return@ADSectionCard
        // The name keeps its own text while a rename is blank, since a blank name is not applied.
        var nameText by remember(station.name) { mutableStateOf(station.name) }
        // Each keystroke sends a full station copy with the new name. Because remember is keyed on
        // station.name, the field restarts from the stored name once a rename is applied.
        ADFormRow("点号", nameText, { nameText = it; onStationChange(station.copy(name = it)) })
        // The chosen code string is parsed back to Int, so "11" is stored as 11.
        ADChoiceGroup("类型", stationTypeOptions, (station.type ?: 0).toString()) {
            onStationChange(station.copy(type = it.toInt()))
        }
        NumberFormRow("X", station.x) { onStationChange(station.copy(x = it)) }
        NumberFormRow("Y", station.y) { onStationChange(station.copy(y = it)) }
        NumberFormRow("H", station.z) { onStationChange(station.copy(z = it)) }
        // Instrument height is offered only in the trig template. Its stored value is kept when
        // the row is hidden.
        if (isTrigHeightMode) NumberFormRow("仪器高", station.instrumentHeight) { onStationChange(station.copy(instrumentHeight = it)) }
        // Each observation gets its own muted block. Every copy keeps the fields not being edited,
        // including those only the other template shows.
        observations.forEach { (index, observation) ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ADRadius.md))
                    .background(ADColors.surfaceMuted)
                    .padding(ADSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    ADFormRow(
                        "目标",
                        observation.target,
                        { onObservationChange(index, observation.copy(target = it)) },
                        modifier = Modifier.weight(1f),
                    )
                    // Deleting by project-wide index shifts the observations after it, and the
                    // next build gives them new indices.
                    ADCircleIconButton(ADIcons.delete, "删除观测", iconColor = ADColors.danger) { onDeleteObservation(index) }
                }
                // Only the active template's three fields can be edited. Switching templates hides
                // the others but does not clear them.
                if (isTrigHeightMode) {
                    NumberFormRow("竖直角", observation.vangle) { onObservationChange(index, observation.copy(vangle = it)) }
                    NumberFormRow("斜距", observation.slopeDistance) { onObservationChange(index, observation.copy(slopeDistance = it)) }
                    NumberFormRow("目标高", observation.targetHeight) { onObservationChange(index, observation.copy(targetHeight = it)) }
                } else {
                    NumberFormRow("方向", observation.direction) { onObservationChange(index, observation.copy(direction = it)) }
                    NumberFormRow("距离", observation.distance) { onObservationChange(index, observation.copy(distance = it)) }
                    NumberFormRow("高差", observation.height) { onObservationChange(index, observation.copy(height = it)) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            // Adding and deleting go through the caller, which rebuilds this card from the updated
            // project.
            ADCapsuleButton("添加观测", ADIcons.add, onClick = onAddObservation)
            ADCapsuleButton("删除测站", ADIcons.delete, onClick = onDeleteStation)
        }
    }
}

/**
 * Keeps the typed text while it still reads as the current value, so "12." or "-" survive
 * typing; text that is no number stores null.
 */
@Composable
private fun NumberFormRow(label: String, value: Double?, onValueChange: (Double?) -> Unit) {
    // Remembered without a key, so the typed text survives recomposition. The check below decides
    // whether this text or the formatted value is shown.
    var text by remember { mutableStateOf(formatNumber(value)) }
    // Typing "12." parses to 12.0, which equals the stored value, so "12." stays on screen. If the
    // value changes elsewhere to 3.5, the text no longer matches and "3.5" is shown.
    ADFormRow(
        label,
        if (text.toDoubleOrNull() == value) text else formatNumber(value),
        { text = it; onValueChange(it.toDoubleOrNull()) },
    )
}

/**
 * Null gives an empty string. Otherwise the value is written in plain decimal form without
 * trailing zeros or an exponent, so 12.50 becomes "12.5" and 100.0 becomes "100".
 */
internal fun formatNumber(value: Double?): String =
    value?.toBigDecimal()?.stripTrailingZeros()?.toPlainString().orEmpty()

/**
 * A card with an add icon that runs onClick when tapped. When disabled, taps are ignored and the
 * icon and title switch to the tertiary colour.
 */
@Composable
internal fun InlineAddCard(
    title: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    ADSectionCard(modifier = Modifier.clickable(enabled = enabled, onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            ADIconBox(
                ADIcons.add,
                modifier = Modifier.size(44.dp),
                tint = if (enabled) ADColors.primary else ADColors.textTertiary,
                background = if (enabled) ADColors.primarySoft else ADColors.surfaceMuted,
            )
            Column {
                Text(title, color = if (enabled) ADColors.textPrimary else ADColors.textTertiary, style = MaterialTheme.typography.titleSmall)
                Text(description, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One line of the overview table: cells share the width equally; the header row is shaded.
 */
@Composable
internal fun DataTableRow(cells: List<String>, header: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ADRadius.sm))
            .background(if (header) ADColors.surfaceMuted else ADColors.surface)
            .padding(horizontal = ADSpacing.sm, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.xs),
    ) {
        // Each cell takes weight 1 and a single line, so long text is cut with an ellipsis instead
        // of widening its column. A row with more cells gets narrower columns.
        cells.forEach { cell ->
            Text(
                text = cell,
                modifier = Modifier.weight(1f),
                color = if (header) ADColors.textSecondary else ADColors.textPrimary,
                style = if (header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
