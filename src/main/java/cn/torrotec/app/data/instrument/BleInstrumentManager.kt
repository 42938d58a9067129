/*
 * Manages a Bluetooth LE link to a serial-style instrument: it scans, connects, finds a notify and
 * a write characteristic, collects incoming data and sends text commands, and publishes all of it
 * as one BleInstrumentState flow. Scan results feed a device list that holds one entry per address
 * and is ranked. connect opens a GATT client, and its callback discovers services, chooses
 * characteristics, enables notifications and then passes every notified packet into a shared byte
 * buffer, which is decoded again as a whole. send works only after discovery has set the write
 * characteristic. simulateNotificationStream replays text through the same receive path without a
 * device.
 */
package cn.torrotec.app.data.instrument

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import java.nio.charset.Charset
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Lint's permission check is suppressed for the whole class, and startScan and connect call
 * hasRequiredPermissions at runtime before they touch the scanner or GATT.
 */
@SuppressLint("MissingPermission")
class BleInstrumentManager(context: Context) {
    /**
     * Holds the application context so the manager does not keep a shorter-lived context that was
     * passed in.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Null when the device has no Bluetooth, and every "not supported" branch is derived from
     * this.
     */
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter
    /**
     * Kept from startScan so that stopScan stops the same scanner with the same callback.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * The single open GATT client: connect replaces it and disconnect closes it and clears it.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Assigned only in onServicesDiscovered, and send refuses to write while it is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Every byte received since the last clear, guarded by its own monitor because writers run on
     * different threads.
     */
    private val receiveBuffer = mutableListOf<Byte>()
    /**
     * The initial status text comes from three cases: no adapter, adapter enabled, or adapter
     * present but off.
     */
    private val _state = MutableStateFlow(
        BleInstrumentState(
            isSupported = adapter != null,
            isEnabled = adapter?.isEnabled == true,
            stateText = when {
                adapter == null -> "设备不支持 BLE"
                adapter.isEnabled -> "待扫描"
                else -> "蓝牙未开启"
            },
        ),
    )
    val state: StateFlow<BleInstrumentState> = _state

    /**
     * True only when every permission returned by requiredPermissions is currently granted.
     */
    fun hasRequiredPermissions(): Boolean =
        requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Android 12 and later use the dedicated Bluetooth runtime permissions, while older versions
     * need fine location to scan.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun refreshAdapterState() {
        _state.update { current ->
            val hasAdapter = adapter != null
            val enabled = adapter?.isEnabled == true
            current.copy(
                isSupported = hasAdapter,
                isEnabled = enabled,
                stateText = when {
                    adapter == null -> "设备不支持 BLE"
                    !enabled -> "蓝牙未开启"
                    // Keeps a meaningful current status, such as a connection message, when the
                    // adapter is on. The Bluetooth-off text and the "未初始化" text are replaced by
                    // the ready text, so turning Bluetooth back on clears the stale warning.
                    current.stateText != "蓝牙未开启" && current.stateText != "未初始化" -> current.stateText
                    else -> "待扫描"
                },
            )
        }
    }

    fun toggleScan() {
        // Decides from the published state, so a scan that ended through onScanFailed still counts
        // as running until stopScan is called.
        if (state.value.isScanning) stopScan() else startScan()
    }

    fun startScan() {
        // Refreshes the supported and enabled flags first, so the checks below and the UI both see
        // the adapter's current condition.
        refreshAdapterState()
        val current = adapter
        // Checks run in a fixed order (no adapter, adapter off, missing permissions), and the
        // first one that fails sets its status and returns without scanning.
        when {
            current == null -> {
                setStatus("设备不支持 BLE", InstrumentStatusTone.Danger)
                return
            }

            !current.isEnabled -> {
                setStatus("蓝牙未开启", InstrumentStatusTone.Warning)
                return
            }

            !hasRequiredPermissions() -> {
                setStatus("缺少蓝牙权限", InstrumentStatusTone.Warning)
                return
            }
        }

        scanner = current.bluetoothLeScanner
        scanner?.startScan(scanCallback)
        _state.update {
            it.copy(
                isScanning = true,
                stateText = "正在搜索 BLE 串口设备...",
                tone = InstrumentStatusTone.Blue,
            )
        }
    }

    fun stopScan() {
        // Any exception from stopping the scanner is discarded, so the state below is still reset.
        runCatching { scanner?.stopScan(scanCallback) }
        _state.update {
            it.copy(
                isScanning = false,
                stateText = if (it.devices.isEmpty()) "未发现设备" else "已停止扫描",
                tone = if (it.devices.isEmpty()) InstrumentStatusTone.Neutral else InstrumentStatusTone.Blue,
            )
        }
    }

    fun connect(device: BleInstrumentDevice) {
        if (!hasRequiredPermissions()) {
            setStatus("缺少蓝牙权限", InstrumentStatusTone.Warning)
            return
        }
        // Scanning is stopped and any previous GATT client is closed before a new connection is
        // opened, so only one client exists at a time.
        stopScan()
        disconnect()
        val remote = adapter?.getRemoteDevice(device.address)
        if (remote == null) {
            setStatus("无法连接设备", InstrumentStatusTone.Danger)
            return
        }
        setStatus("正在连接 ${device.name}...", InstrumentStatusTone.Blue)
        // autoConnect false asks for a direct connection attempt, and the result arrives later in
        // gattCallback.onConnectionStateChange.
        gatt = remote.connectGatt(appContext, false, gattCallback)
    }

    fun disconnect() {
        runCatching { gatt?.disconnect() }
        // disconnect alone keeps the client registered, and close releases it. Both are wrapped so
        // a failure in one does not skip the reset that follows.
        runCatching { gatt?.close() }
        gatt = null
        writeCharacteristic = null
        _state.update {
            it.copy(
                isConnected = false,
                notifyCharacteristicUuid = "未连接",
                writeCharacteristicUuid = "未连接",
                canDownload = false,
            )
        }
    }

    fun clearReceivedText() {
        synchronized(receiveBuffer) { receiveBuffer.clear() }
        _state.update {
            it.copy(
                receivedText = "",
                receivedByteCount = 0,
                receivedCharsetLabel = "待接收",
                lastReceiveText = "暂无",
            )
        }
    }

    /**
     * Feeds text through appendReceived in fixed-size pieces to imitate notification packets. It
     * marks the state as connected but opens no GATT client, so send still reports that no write
     * characteristic was found.
     */
    fun simulateNotificationStream(
        text: String,
        chunkSize: Int = 20,
        charset: Charset = Charsets.UTF_8,
    ) {
        clearReceivedText()
        _state.update {
            it.copy(
                isConnected = true,
                stateText = "正在模拟 BLE 通知分包...",
                tone = InstrumentStatusTone.Blue,
                notifyCharacteristicUuid = "虚拟 BLE 通知",
                writeCharacteristicUuid = "虚拟 BLE 写入",
                canDownload = false,
            )
        }

        // For example, 45 encoded bytes with chunkSize 20 arrive as 20, 20 and 5 bytes. The size
        // is raised to at least 1 because chunked rejects sizes of zero or below.
        text.toByteArray(charset)
            .asSequence()
            .chunked(chunkSize.coerceAtLeast(1))
            .forEach { chunk ->
                appendReceived(chunk.toByteArray())
            }

        _state.update {
            it.copy(
                stateText = "模拟仪器数据接收完成",
                tone = InstrumentStatusTone.Green,
                lastReceiveText = "模拟刚刚",
            )
        }
    }

    fun sendDownloadCommand(brand: InstrumentBrand) = send(brand.downloadCommand)

    fun send(command: String) {
        val characteristic = writeCharacteristic
        val targetGatt = gatt
        if (characteristic == null || targetGatt == null) {
            setStatus("未发现写入特征", InstrumentStatusTone.Warning)
            return
        }
        // Characters outside ASCII are encoded as replacement bytes, not dropped.
        val payload = command.toByteArray(Charsets.US_ASCII)
        // From Android 13 the write call returns a status code that is compared with SUCCESS, and
        // older versions return a Boolean from the value-on-characteristic form.
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            targetGatt.writeCharacteristic(
                characteristic,
                payload,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.value = payload
                targetGatt.writeCharacteristic(characteristic)
            }
        }
        // The stack refuses a write while another GATT operation is pending.
        if (!written) {
            setStatus("指令写入失败，请稍后重试", InstrumentStatusTone.Warning)
            return
        }
        setStatus("已发送下载指令", InstrumentStatusTone.Blue)
    }

    fun stop() {
        stopScan()
        disconnect()
    }

    /**
     * Changes only the text and tone, so connection flags and received data stay as they are.
     */
    private fun setStatus(text: String, tone: InstrumentStatusTone) {
        _state.update { it.copy(stateText = text, tone = tone) }
    }

    /**
     * setCharacteristicNotification only enables delivery on this side. The peer starts sending
     * after the client configuration descriptor is written, with the indication value when the
     * characteristic can only indicate. Without that descriptor, only the local side is enabled.
     */
    private fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        gatt.setCharacteristicNotification(characteristic, true)
        // A characteristic without the descriptor gets only local delivery enabled, and the method
        // returns there.
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID) ?: return
        // Notification is chosen when the characteristic supports both notification and
        // indication.
        val value = if (characteristic.properties.has(BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value)
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    /**
     * Takes the first characteristic that can notify or indicate and the first that can write. A
     * later one listed in the preferred sets replaces it, so the last preferred match wins. A
     * characteristic in both preferred sets that both notifies and writes ends up as both roles.
     */
    private fun findSerialCharacteristics(services: List<BluetoothGattService>): SerialCharacteristics {
        var notify: BluetoothGattCharacteristic? = null
        var write: BluetoothGattCharacteristic? = null
        services.forEach { service ->
            service.characteristics.forEach { characteristic ->
                val properties = characteristic.properties
                val notifyCandidate =
                    properties.has(BluetoothGattCharacteristic.PROPERTY_NOTIFY) ||
                        properties.has(BluetoothGattCharacteristic.PROPERTY_INDICATE)
                val writeCandidate =
                    properties.has(BluetoothGattCharacteristic.PROPERTY_WRITE) ||
                        properties.has(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                val uuid = characteristic.uuid.toString().lowercase()
                if (notifyCandidate && (notify == null || uuid in PREFERRED_NOTIFY_CHARACTERISTIC_IDS)) {
                    notify = characteristic
                }
                if (writeCandidate && (write == null || uuid in PREFERRED_WRITE_CHARACTERISTIC_IDS)) {
                    write = characteristic
                }
            }
        }
        return SerialCharacteristics(notify, write)
    }

    private fun appendReceived(bytes: ByteArray) {
        // Notifications arrive on a binder thread while clearing runs on the main thread.
        val received = synchronized(receiveBuffer) { receiveBuffer.addAll(bytes.asIterable()); receiveBuffer.toByteArray() }
        // Decodes the whole accumulated buffer, not just the new chunk, so a character whose bytes
        // span two packets reaches the decoder complete. receivedByteCount is the running total.
        val decoded = decodeBytes(received)
        _state.update {
            it.copy(
                stateText = "正在接收数据",
                tone = InstrumentStatusTone.Green,
                receivedText = decoded.text,
                receivedByteCount = received.size,
                receivedCharsetLabel = decoded.encodingLabel,
                lastReceiveText = "刚刚",
            )
        }
    }

    private fun decodeBytes(bytes: ByteArray): DecodedText {
        val decoded = BleSerialTextDecoder.decode(bytes)
        return DecodedText(decoded.text, decoded.encodingLabel)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Service UUIDs are empty when the advertisement has no scan record or lists none.
            val uuids = result.scanRecord?.serviceUuids.orEmpty().map { it.uuid.toString() }
            val nextDevice = BleInstrumentDevice(
                address = device.address.orEmpty(),
                name = device.safeName(),
                rssi = result.rssi,
                serviceUuids = uuids,
                isLikelySerial = device.safeName().looksSerial() ||
                    uuids.any { it.lowercase() in SERIAL_SERVICE_IDS },
            )
            // A new result for a known address replaces the old entry. The list is then sorted
            // with likely-serial devices first and, within each group, by stronger signal, so -50
            // dBm comes before -80 dBm.
            _state.update { current ->
                val nextDevices = (listOf(nextDevice) + current.devices.filterNot { it.address == nextDevice.address })
                    .sortedWith(
                        compareByDescending<BleInstrumentDevice> { it.isLikelySerial }
                            .thenByDescending { it.rssi },
                    )
                current.copy(
                    devices = nextDevices,
                )
            }
        }

        override fun onScanFailed(errorCode: Int) {
            setStatus("扫描失败：$errorCode", InstrumentStatusTone.Danger)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // Only newState decides the outcome here, and the status argument is not examined.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _state.update { it.copy(isConnected = true, stateText = "已连接，正在发现服务", tone = InstrumentStatusTone.Green) }
                    // Discovery is started on each connect, and its result arrives in
                    // onServicesDiscovered.
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    _state.update { it.copy(isConnected = false, stateText = "已断开连接", tone = InstrumentStatusTone.Neutral, canDownload = false) }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Without a notify candidate the connection stays open, but no characteristics are
            // recorded and canDownload is left as it was.
            val characteristics = findSerialCharacteristics(gatt.services)
            val notifyCharacteristic = characteristics.notify ?: run {
                setStatus("未找到通知特征", InstrumentStatusTone.Warning)
                return
            }
            // Stored before notifications are enabled. It may be null, in which case canDownload
            // becomes false and send reports a missing write characteristic.
            writeCharacteristic = characteristics.write
            enableNotifications(gatt, notifyCharacteristic)
            _state.update {
                it.copy(
                    stateText = "发现特征",
                    tone = InstrumentStatusTone.Green,
                    notifyCharacteristicUuid = notifyCharacteristic.uuid.toString(),
                    writeCharacteristicUuid = characteristics.write?.uuid?.toString() ?: "未发现",
                    canDownload = characteristics.write != null,
                )
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            appendReceived(value)
        }

        // Before Android 13 this overload delivers the data through characteristic.value. The
        // elvis makes the expression return Unit when that value is null.
        @Suppress("DEPRECATION")
        @Deprecated("Deprecated in Android 13 but still called on older devices.")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) = characteristic.value?.let { appendReceived(it) } ?: Unit
    }

    /**
     * Result of findSerialCharacteristics, where either role may be missing.
     */
    private data class SerialCharacteristics(
        val notify: BluetoothGattCharacteristic?,
        val write: BluetoothGattCharacteristic?,
    )

    /**
     * Text and encoding label copied out of the decoder's result.
     */
    private data class DecodedText(val text: String, val encodingLabel: String)

    companion object {
        /**
         * Descriptor written by enableNotifications to start the peer's notifications or
         * indications.
         */
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Advertised service UUIDs that mark a scan result as likely serial, compared in
         * lowercase.
         */
        private val SERIAL_SERVICE_IDS = setOf(
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
        )
        /**
         * Notify characteristics that override an earlier candidate during selection.
         */
        private val PREFERRED_NOTIFY_CHARACTERISTIC_IDS = setOf(
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
        )
        /**
         * Write characteristics that override an earlier candidate during selection.
         */
        private val PREFERRED_WRITE_CHARACTERISTIC_IDS = setOf(
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
        )
    }
}

/**
 * The infix and binds tighter than !=, so this tests whether the flag bit is set in the properties
 * mask.
 */
private fun Int.has(flag: Int): Boolean = this and flag != 0
