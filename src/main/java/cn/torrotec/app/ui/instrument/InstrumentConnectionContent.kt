/*
 * Builds the instrument connection card: a header with connection state and text and byte counts,
 * status rows, scan, paste, download and clear buttons, a simulation button, and a short preview
 * of the received text. InstrumentInputItem wraps the connection state in a State and passes it,
 * with the manager, the brand selection, the permission launcher and the caller's MutableState
 * values, to InstrumentConnectionContent. Buttons either call manager methods or write those
 * shared states. showRawEditor opens the editor, and rawTextState is emptied before the cache is
 * cleared or a simulation starts. Scanning needs permissions first; without them the click asks
 * for them instead.
 */
package cn.torrotec.app.ui.instrument

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.data.instrument.BleInstrumentManager
import cn.torrotec.app.data.instrument.BleInstrumentState
import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.data.instrument.InstrumentSimulationSamples

/**
 * The connection card of the surface: status, actions, simulation and the text received or pasted.
 */
@Composable
internal fun InstrumentInputItem(
    manager: BleInstrumentManager,
    rawText: String,
    connectionState: BleInstrumentState,
    selectedBrand: MutableState<InstrumentBrand>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    showRawEditor: MutableState<Boolean>,
    rawTextState: MutableState<String>
) {
    // rememberUpdatedState keeps one State object across recompositions whose value is always the
    // latest connectionState, so reads of state.value and the click lambdas below see current
    // flags.
    val state = rememberUpdatedState(connectionState)
    ADSectionCard("仪器连接") {
        // Receives the text twice: as a plain String for display and enable checks, and as
        // rawTextState so the buttons can reset it.
        InstrumentConnectionContent(manager, rawText, state, selectedBrand, permissionLauncher, showRawEditor, rawTextState)
        // The preview shows only when the text has non-whitespace characters, and it is cut to 8
        // lines with an ellipsis so long captures do not stretch the card.
        if (rawText.isNotBlank()) {
            Text(
                rawText,
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 8,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md)).padding(ADSpacing.md)
            )
        }
    }
}

/**
 * Reads every flag through state.value, so each status row, label and button enable check reflects
 * the state at the time of composition.
 */
@Composable
private fun ColumnScope.InstrumentConnectionContent(
    manager: BleInstrumentManager,
    currentRawText: String,
    state: State<BleInstrumentState>,
    selectedBrand: MutableState<InstrumentBrand>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    showRawEditor: MutableState<Boolean>,
    rawText: MutableState<String>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        ADIconBox(icon = ADIcons.bluetooth, modifier = Modifier.size(42.dp), background = ADColors.primarySoft)
        // weight(1f) gives the text column all the width left between the 42 dp icon and the
        // status pill.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(state.value.stateText, color = ADColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            // The character count is of the decoded text, while receivedByteCount counts raw
            // bytes, so multi-byte text gives a byte count larger than its character count.
            Text(
                if (currentRawText.isBlank()) "暂无接收数据"
                else "${currentRawText.length} 字符 · ${state.value.receivedByteCount} B",
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Connected is checked before scanning, so a state with both flags set shows as connected;
        // the colour comes from the state's own tone.
        ADStatusPill(
            text = if (state.value.isConnected) "已连接" else if (state.value.isScanning) "扫描中" else "待连接",
            tone = state.value.tone.toPillTone()
        )
    }

    InstrumentStatusRow("蓝牙", if (state.value.isEnabled) "已开启" else "未开启", if (state.value.isEnabled) ADPillTone.Green else ADPillTone.Neutral)
    InstrumentStatusRow("协议识别", selectedBrand.value.title, ADPillTone.Blue)
    // Encoding and byte rows stay neutral until at least one byte has arrived.
    InstrumentStatusRow("文本编码", state.value.receivedCharsetLabel, if (state.value.receivedByteCount == 0) ADPillTone.Neutral else ADPillTone.Blue)
    InstrumentStatusRow("接收字节", "${state.value.receivedByteCount} B", if (state.value.receivedByteCount == 0) ADPillTone.Neutral else ADPillTone.Green)
    // The notify row is neutral only while its text equals the literal placeholder; any other
    // value shows as blue.
    InstrumentStatusRow("接收特征", state.value.notifyCharacteristicUuid, if (state.value.notifyCharacteristicUuid == "未发现") ADPillTone.Neutral else ADPillTone.Blue)
    // The write row's colour follows canDownload rather than the UUID text, matching the download
    // button below.
    InstrumentStatusRow("写入特征", state.value.writeCharacteristicUuid, if (state.value.canDownload) ADPillTone.Green else ADPillTone.Neutral)

    // ---- Actions ----
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // With permissions granted the click toggles scanning. Otherwise it only launches the
        // request, so the user has to press again to scan unless the launcher's result handler
        // starts it.
        ADCapsuleButton(
            if (state.value.isScanning) "停止扫描" else "扫描设备",
            if (state.value.isScanning) ADIcons.stopCircle else ADIcons.radioButton,
            modifier = Modifier.weight(1f),
            onClick = { if (manager.hasRequiredPermissions()) manager.toggleScan() else permissionLauncher.launch(manager.requiredPermissions()) }
        )
        // Only sets the flag; the caller decides what editor to show for it.
        ADCapsuleButton("粘贴手簿", ADIcons.contentPaste, modifier = Modifier.weight(1f), onClick = { showRawEditor.value = true })
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Gated on canDownload; the brand is read when clicked, so a changed selection takes
        // effect without recomposing the lambda.
        ADCapsuleButton(
            "下载指令",
            ADIcons.download,
            state.value.canDownload,
            modifier = Modifier.weight(1f),
            onClick = { manager.sendDownloadCommand(selectedBrand.value) }
        )
        // Enabled only when there is visible text; it clears both the shared text state and the
        // manager's buffer.
        ADCapsuleButton(
            "清空缓存",
            ADIcons.deleteSweep,
            currentRawText.isNotBlank(),
            modifier = Modifier.weight(1f),
            onClick = { rawText.value = ""; manager.clearReceivedText() }
        )
    }

    // ---- Simulation ----
    ADCapsuleButton(
        "模拟仪器接收",
        ADIcons.play,
        modifier = Modifier.fillMaxWidth(),
        onClick = { rawText.value = ""; manager.simulateNotificationStream(InstrumentSimulationSamples.sampleText(selectedBrand.value)) }
    )
}
