/*
 * Shows a full-screen page for picking an instrument brand, finding and connecting BLE devices,
 * and turning raw instrument text into an import preview. The caller owns all editable state as
 * MutableState values, and this page and its child items both read and write them. A LazyColumn
 * stacks the header, brand picker, input area, device list and import button in that order.
 * Parsing happens only when the button is pressed: it uses the current text and the selected
 * brand, then writes either the preview or a failure message.
 */
package cn.torrotec.app.ui.instrument

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPageHeader
import cn.torrotec.app.core.design.ADPrimaryButton
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.data.instrument.BleInstrumentManager
import cn.torrotec.app.data.instrument.BleInstrumentState
import cn.torrotec.app.data.instrument.InstrumentBrand

@Composable
fun InstrumentConnectionSurface(
    connectionState: BleInstrumentState,
    manager: BleInstrumentManager,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
    selectedBrand: MutableState<InstrumentBrand>,
    rawText: MutableState<String>,
    showRawEditor: MutableState<Boolean>,
    preview: MutableState<ImportedInstrumentProject?>,
    statusMessage: MutableState<String>,
    onDismiss: () -> Unit
) {
    // Reading rawText here makes the whole surface recompose on every text change, so the input
    // item, the button's enabled flag and the parse call all see the same value.
    val currentRawText = rawText.value
    Surface(modifier = Modifier.fillMaxSize(), color = ADColors.background) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ADSpacing.page, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(ADSpacing.lg)
        ) {
            item {
                InstrumentHeaderItem(onDismiss = onDismiss)
            }

            item {
                InstrumentBrandItem(selectedBrand = selectedBrand)
            }

            item {
                InstrumentInputItem(
                    manager = manager,
                    rawText = currentRawText,
                    connectionState = connectionState,
                    selectedBrand = selectedBrand,
                    permissionLauncher = permissionLauncher,
                    showRawEditor = showRawEditor,
                    rawTextState = rawText
                )
            }
            item {
                ADSectionCard("BLE 设备") {
                    // With no devices, one placeholder line stands in for the list, and its
                    // wording depends on whether a scan is running.
                    if (connectionState.devices.isEmpty()) {
                        Text(
                            if (connectionState.isScanning) "正在搜索 BLE 串口设备..." else "尚未发现设备",
                            style = MaterialTheme.typography.bodyMedium,
                            color = ADColors.textSecondary,
                            modifier = Modifier.fillMaxWidth().background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md)).padding(14.dp)
                        )
                    } else {
                        // Each discovered device gets one row, and tapping it hands that exact
                        // device to manager.connect.
                        connectionState.devices.forEach { d ->
                            BleDeviceRow(device = d, onConnect = { manager.connect(d) })
                        }
                    }
                }
            }

            item {
                ADPrimaryButton(
                    text = "解析并导入录入区",
                    onClick = {
                        runCatching { parseInstrumentText(currentRawText, selectedBrand.value) }
                            .onSuccess { preview.value = it }
                            .onFailure { statusMessage.value = "解析失败：${it.message}" }
                    },
                    enabled = currentRawText.isNotBlank(),
                    icon = ADIcons.arrowDown,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
internal fun InstrumentHeaderItem(onDismiss: () -> Unit) {
    ADPageHeader(title = "连接仪器", onBack = onDismiss)
}

/**
 * Brands two per row, as in the compact dialog.
 */
@Composable
internal fun InstrumentBrandItem(selectedBrand: MutableState<InstrumentBrand>) {
    ADSectionCard("仪器品牌") {
        brandRows().forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), modifier = Modifier.fillMaxWidth()) {
                // Each option takes weight 1f, and tapping it writes the brand into the shared
                // state that also drives the highlight.
                row.forEach { brand ->
                    BrandOption(brand = brand, selected = selectedBrand.value == brand, onClick = { selectedBrand.value = brand }, modifier = Modifier.weight(1f))
                }
                // With an odd brand count the last row holds one brand, and the weighted spacer
                // keeps that option at half width instead of filling the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
