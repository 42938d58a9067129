package cn.torrotec.app.ui.instrument

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.data.file.ProjectImportParser
import cn.torrotec.app.data.instrument.BleInstrumentDevice
import cn.torrotec.app.data.instrument.BleInstrumentManager
import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.data.instrument.InstrumentStatusTone

/**
 * What the shell shows: the full-screen InstrumentConnectionSurface in a dialog, with the state it
 * is handed and the editor, preview and message dialogs it opens.
 */
@Composable
fun InstrumentConnectionDialog(
    onDismiss: () -> Unit,
    onImported: (ImportedInstrumentProject) -> Unit
) {
    val context = LocalContext.current
    val manager = remember(context) { BleInstrumentManager(context) }
    val bleState by manager.state.collectAsState()
    val selectedBrand = remember { mutableStateOf(InstrumentBrand.Auto) }
    val rawText = remember { mutableStateOf("") }
    val showRawEditor = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<ImportedInstrumentProject?>(null) }
    val statusMessage = remember { mutableStateOf("") }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) manager.startScan() else statusMessage.value = "缺少蓝牙权限，无法扫描 BLE 串口设备。"
    }
    LaunchedEffect(Unit) { manager.refreshAdapterState() }
    // The raw text follows the receive buffer; an edit stands until the next chunk arrives.
    LaunchedEffect(bleState.receivedText) { rawText.value = bleState.receivedText }
    DisposableEffect(manager) { InstrumentManagerDisposable(manager) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        InstrumentConnectionSurface(bleState, manager, permissionLauncher, selectedBrand, rawText, showRawEditor, preview, statusMessage, onDismiss)
    }
    if (showRawEditor.value) RawTextEditorDialog(value = rawText.value, brand = selectedBrand.value, onValueChange = { rawText.value = it }, onDismiss = { showRawEditor.value = false })
    preview.value?.let { project -> InstrumentImportPreviewDialog(project = project, brand = selectedBrand.value, onDismiss = { preview.value = null }, onConfirm = { onImported(project); preview.value = null }) }
    if (statusMessage.value.isNotBlank()) AlertDialog(onDismissRequest = { statusMessage.value = "" }, confirmButton = { TextButton(onClick = { statusMessage.value = "" }) { Text("知道了") } }, title = { Text("仪器连接") }, text = { Text(statusMessage.value) }, containerColor = ADColors.surface)
}

/**
 * The compact variant of the connection dialog (no download command or simulation).
 */
@Composable
internal fun InstrumentConnectionCompactDialog(
    onDismiss: () -> Unit,
    onImported: (ImportedInstrumentProject) -> Unit
) {
    val context = LocalContext.current
    // The manager is keyed on context. A new context creates a new manager, and the
    // DisposableEffect below releases the old one.
    val manager = remember(context) { BleInstrumentManager(context) }
    val bleState by manager.state.collectAsState()
    var selectedBrand by remember { mutableStateOf(InstrumentBrand.Auto) }
    var rawText by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showRawEditor by remember { mutableStateOf(false) }
    var importedProject by remember { mutableStateOf<ImportedInstrumentProject?>(null) }
    // Text typed in the editor takes priority. Only when rawText is blank (empty or whitespace
    // only) are the BLE-received text shown and parsed. Once the user types anything, later
    // received text is no longer shown or parsed until the editor is cleared again.
    val displayedRawText = rawText.ifBlank { bleState.receivedText }

    // Scanning starts only if every requested permission was granted. Any denial shows the error
    // alert instead. An empty result map also counts as granted, because all() is true on an empty
    // collection.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            manager.startScan()
        } else {
            errorMessage = "缺少蓝牙权限，无法扫描 BLE 串口设备。"
        }
    }
    // Runs once when the dialog first composes, so the adapter status row is current before any
    // scan.
    LaunchedEffect(Unit) { manager.refreshAdapterState() }
    // Keyed on manager, so stop runs when the dialog leaves composition and also whenever the
    // manager instance is replaced.
    DisposableEffect(manager) {
        onDispose { manager.stop() }
    }

    // Turning off the platform default width lets the Surface below take 96% of the screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .padding(vertical = ADSpacing.md)
                .heightIn(max = 680.dp),
            color = ADColors.surface,
            shape = RoundedCornerShape(ADRadius.xl),
            shadowElevation = 6.dp
        ) {
            // Height is capped at 680dp by the Surface, so the content scrolls. Padding comes
            // after verticalScroll, so it scrolls with the content.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(ADSpacing.lg), verticalArrangement = Arrangement.spacedBy(ADSpacing.lg)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("连接仪器", color = ADColors.textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text("先识别标签，再搜索 BLE", color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                    }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                Text("选择对应品牌后搜索 BLE 设备", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                // Brands are laid out two per row in declaration order. For 5 brands the rows hold
                // 2, 2 and 1.
                brandRows().forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), modifier = Modifier.fillMaxWidth()) {
                        row.forEach { brand ->
                            BrandOption(brand = brand, selected = selectedBrand == brand, onClick = { selectedBrand = brand }, modifier = Modifier.weight(1f))
                        }
                        // A lone brand in the last row gets a spacer of equal weight, so it stays
                        // half width instead of stretching.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                val tone = bleState.tone.toPillTone()
                InstrumentStatusRow("状态", bleState.stateText, tone)
                // These three rows are fixed text with a green tone and do not depend on bleState.
                InstrumentStatusRow("星康 SKG", "已归入 2411 链路", ADPillTone.Green)
                InstrumentStatusRow("科力达 MSKF", "已归入 FFF4 链路", ADPillTone.Green)
                InstrumentStatusRow("泽拓同济", "已归入 0780 链路", ADPillTone.Green)
                Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    // 蓝牙图标 + 状态色动画
                    val scanBtnColor by animateColorAsState(
                        targetValue = if (bleState.isScanning) ADColors.primarySoft else ADColors.surfaceMuted,
                        animationSpec = tween(300),
                        label = "scanBtnColor"
                    )
                    // All three button colours animate over the same 300ms, keyed on isScanning,
                    // so fill, content and border change together.
                    val scanBtnContentColor by animateColorAsState(
                        targetValue = if (bleState.isScanning) ADColors.primary else ADColors.textPrimary,
                        animationSpec = tween(300),
                        label = "scanBtnContentColor"
                    )
                    val btnStrokeColor by animateColorAsState(
                        targetValue = if (bleState.isScanning) ADColors.primary.copy(alpha = 0.4f) else ADColors.stroke,
                        animationSpec = tween(300),
                        label = "btnStrokeColor"
                    )
                    // The three permissions are requested on every tap. Whether a scan starts is
                    // decided in the launcher callback, not here.
                    FilledTonalButton(onClick = { permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(ADRadius.md), colors = ButtonDefaults.filledTonalButtonColors(containerColor = scanBtnColor, contentColor = scanBtnContentColor), border = BorderStroke(1.dp, btnStrokeColor)) {
                        Icon(ADIcons.bleScan, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("扫描", fontWeight = FontWeight.SemiBold)
                    }
                    FilledTonalButton(onClick = { manager.disconnect() }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(ADRadius.md), colors = ButtonDefaults.filledTonalButtonColors(containerColor = ADColors.surfaceMuted, contentColor = ADColors.textPrimary), border = BorderStroke(1.dp, ADColors.stroke)) {
                        Icon(ADIcons.bleDisconnect, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("断开", fontWeight = FontWeight.SemiBold)
                    }
                }
                if (bleState.isScanning) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = ADColors.primary, trackColor = ADColors.stroke)
                }
                Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    // The placeholder shows whenever the list is empty, both before any scan and
                    // after a scan that found nothing.
                    if (bleState.devices.isEmpty()) {
                        Text("点击扫描搜索 BLE 设备", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    } else {
                        bleState.devices.forEach { device ->
                            BleDeviceRow(device = device) {
                                manager.connect(device)
                                // The message alert opens as soon as connect is called for the
                                // tapped device.
                                errorMessage = "已连接 ${device.name}；当前版本可接收并解析文本，具体品牌握手命令需按仪器手册启用。"
                            }
                        }
                    }
                }
                Text("密码/授权码（可选）", color = ADColors.textPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text("部分设备连接或解锁需要密码，普通模式可留空。", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    FilledTonalButton(onClick = { manager.send("*99#") }, colors = ButtonDefaults.filledTonalButtonColors(containerColor = ADColors.surfaceMuted, contentColor = ADColors.textPrimary), border = BorderStroke(1.dp, ADColors.stroke)) { Text("发送测试") }
                    FilledTonalButton(onClick = { if (bleState.isConnected) showRawEditor = true else errorMessage = "未连接 BLE 仪器，可手动查看接收文本。" }, colors = ButtonDefaults.filledTonalButtonColors(containerColor = ADColors.surfaceMuted, contentColor = ADColors.textPrimary), border = BorderStroke(1.dp, ADColors.stroke)) { Text("查看接收文本") }
                }
                Surface(color = ADColors.surfaceMuted, shape = RoundedCornerShape(ADRadius.md), border = BorderStroke(1.dp, ADColors.stroke)) {
                    Column(Modifier.fillMaxWidth().padding(ADSpacing.md), verticalArrangement = Arrangement.spacedBy(ADSpacing.xs)) {
                        Text("提示", color = ADColors.textPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        Text("提示：R600/RFL9/ZOOMRFL9/OLS830T/SDT 选择品牌后，查看接收文本并解析，会根据该品牌识别连接协议。", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                FilledTonalButton(onClick = { showRawEditor = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.filledTonalButtonColors(containerColor = ADColors.surfaceMuted, contentColor = ADColors.textPrimary), border = BorderStroke(1.dp, ADColors.stroke)) {
                    Icon(ADIcons.inputClipboard, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text("编辑完整文本")
                }
                // Shows at most three unwrapped lines of the text that will be parsed. A blank
                // text shows the waiting hint instead.
                Text(displayedRawText.ifBlank { "等待仪器文本；BLE 解析结果会显示在这里。" }, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 3, softWrap = false, modifier = Modifier.padding(horizontal = ADSpacing.xs))
                // Any exception from parsing ends up in the error alert, falling back to a generic
                // message when it has none. A successful parse opens the preview instead of
                // importing directly.
                FilledTonalButton(onClick = {
                    runCatching { parseInstrumentText(displayedRawText, selectedBrand) }.onSuccess { importedProject = it }.onFailure { errorMessage = it.message ?: "仪器文本解析失败。" }
                }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.filledTonalButtonColors(containerColor = ADColors.primarySoft, contentColor = ADColors.primary)) {
                    Icon(ADIcons.actionImport, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text("解析并导入工程")
                }
            }
        }
    }

    // The editor shows displayedRawText, so received BLE text can be viewed there; an edit turns it
    // into rawText, and clearing it brings the received text back.
    if (showRawEditor) RawTextEditorDialog(value = displayedRawText, brand = selectedBrand, onValueChange = { rawText = it }, onDismiss = { showRawEditor = false })
    // Confirm hands the current preview to onImported and then clears it. Dismiss clears it
    // without importing, so the caller only ever sees confirmed projects.
    importedProject?.let { preview -> InstrumentImportPreviewDialog(project = preview, brand = selectedBrand, onDismiss = { importedProject = null }, onConfirm = { importedProject?.let(onImported); importedProject = null }) }
    // Every message, including informational ones after connect or disconnect, goes through this
    // single alert. Setting errorMessage to null closes it.
    errorMessage?.let { msg -> AlertDialog(onDismissRequest = { errorMessage = null }, confirmButton = { TextButton(onClick = { errorMessage = null }) { Text("知道了") } }, title = { Text("仪器连接") }, text = { Text(msg) }, containerColor = ADColors.surface) }
}

@Composable
internal fun BrandOption(brand: InstrumentBrand, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Minimum height of 70dp, with the format hint capped at two lines, keeps the option cards at
    // a steady size.
    Surface(modifier = modifier.heightIn(min = 70.dp).clickable(onClick = onClick), color = if (selected) ADColors.primarySoft else ADColors.surfaceMuted, shape = RoundedCornerShape(ADRadius.md), border = BorderStroke(1.dp, if (selected) ADColors.primary else ADColors.stroke)) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(brand.title, color = if (selected) ADColors.primary else ADColors.textPrimary, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(brand.formatHint, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun InstrumentStatusRow(label: String, value: String, tone: ADPillTone) {
    Row(modifier = Modifier.fillMaxWidth().background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.sm)).padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ADSpacing.md)) {
        Text(label, color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        ADStatusPill(text = value, tone = tone)
    }
}

@Composable
internal fun BleDeviceRow(device: BleInstrumentDevice, onConnect: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onConnect), color = ADColors.surfaceMuted, shape = RoundedCornerShape(ADRadius.md)) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // isLikelySerial drives both the icon background and the pill label and tone below.
            ADIconBox(ADIcons.settingsInputAntenna, Modifier.size(42.dp), background = if (device.isLikelySerial) ADColors.primarySoft else ADColors.surface)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(device.name, color = ADColors.textPrimary, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${device.address} · RSSI ${device.rssi} · ${device.serviceSummary}", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            ADStatusPill(if (device.isLikelySerial) "串口候选" else "BLE", if (device.isLikelySerial) ADPillTone.Green else ADPillTone.Neutral)
        }
    }
}

@Composable
private fun RawTextEditorDialog(value: String, brand: InstrumentBrand, onValueChange: (String) -> Unit, onDismiss: () -> Unit) {
    // Both buttons only close the dialog. Edits reach rawText live through onValueChange, so
    // cancelling does not undo them.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } }, dismissButton = { OutlinedButton(onClick = onDismiss) { Text("取消") } }, title = { Text("仪器原始文本") }, text = { Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.md)) { Text("${brand.title} · ${brand.formatHint}", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall); ADFormTextField(value, onValueChange, Modifier.fillMaxWidth(), "粘贴仪器导出的原始手簿文本...", false, 220.dp) } }, containerColor = ADColors.surface)
}

@Composable
private fun InstrumentImportPreviewDialog(project: ImportedInstrumentProject, brand: InstrumentBrand, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onConfirm) { Text("导入当前工作区") } }, dismissButton = { OutlinedButton(onClick = onDismiss) { Text("取消") } }, title = { Text("仪器数据预览") }, text = { Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.md)) {
        InstrumentStatusRow("仪器品牌", brand.title, ADPillTone.Blue)
        // The counts turn green only when non-zero. An empty project still previews and can be
        // imported.
        InstrumentStatusRow("测站", project.project.stations.size.toString(), if (project.project.stations.isEmpty()) ADPillTone.Neutral else ADPillTone.Green)
        InstrumentStatusRow("观测", project.project.observations.size.toString(), if (project.project.observations.isEmpty()) ADPillTone.Neutral else ADPillTone.Green)
        Text("文件名：${project.fileName}", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    } }, containerColor = ADColors.surface)
}

/**
 * The text is encoded as UTF-8 and passed under the brand's parserFileName. The returned name
 * replaces the part after the last dot, e.g. "a.b.txt" becomes "a.b.json". A name without a dot
 * comes back unchanged.
 */
internal fun parseInstrumentText(text: String, brand: InstrumentBrand): ImportedInstrumentProject {
    val fileName = brand.parserFileName
    val project = ProjectImportParser.parse(fileName, text.toByteArray(Charsets.UTF_8))
    return ImportedInstrumentProject(fileName.replaceAfterLast('.', "json"), project)
}

/**
 * Row order follows InstrumentBrand.entries, so reordering the enum reorders the grid.
 */
internal fun brandRows(): List<List<InstrumentBrand>> = InstrumentBrand.entries.chunked(2)

/**
 * Warning maps to Orange and Danger to Red. The when is an expression, so adding an
 * InstrumentStatusTone constant will not compile until it is mapped here.
 */
internal fun InstrumentStatusTone.toPillTone(): ADPillTone = when (this) { InstrumentStatusTone.Blue -> ADPillTone.Blue; InstrumentStatusTone.Green -> ADPillTone.Green; InstrumentStatusTone.Warning -> ADPillTone.Orange; InstrumentStatusTone.Danger -> ADPillTone.Red; InstrumentStatusTone.Neutral -> ADPillTone.Neutral }
