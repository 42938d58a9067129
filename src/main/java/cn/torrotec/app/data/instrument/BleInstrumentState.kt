package cn.torrotec.app.data.instrument

/**
 * Snapshot of the Bluetooth side: adapter, scan, GATT connection and the text received so far.
 * isConnected is set once the GATT link is up (and during a simulation) and cleared on
 * disconnect.
 */
data class BleInstrumentState(
    val isSupported: Boolean = false,
    val isEnabled: Boolean = false,
    val stateText: String = "未初始化",
    val tone: InstrumentStatusTone = InstrumentStatusTone.Neutral,
    val isScanning: Boolean = false,
    val devices: List<BleInstrumentDevice> = emptyList(),
    val isConnected: Boolean = false,
    val notifyCharacteristicUuid: String = "未连接",
    val writeCharacteristicUuid: String = "未连接",
    val canDownload: Boolean = false,
    val receivedText: String = "",
    val receivedByteCount: Int = 0,
    val receivedCharsetLabel: String = "待接收",
    val lastReceiveText: String = "暂无",
)
