/*
 * Describes Bluetooth LE devices found by a scan, plus two helpers used when building them.
 * safeName reads a device name without failing when permission is missing, and looksSerial flags
 * names containing a known serial-module fragment.
 */
package cn.torrotec.app.data.instrument

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

/**
 * One scan result. isLikelySerial marks names or advertised services of BLE serial modules.
 */
data class BleInstrumentDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val serviceUuids: List<String> = emptyList(),
    val isLikelySerial: Boolean = false,
) {
    val serviceSummary: String
        get() = if (serviceUuids.isEmpty()) "未广播服务" else serviceUuids.joinToString()
}

/**
 * Reading the name needs BLUETOOTH_CONNECT on S+; without it, or without a name, a placeholder is
 * shown.
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.safeName(): String =
    runCatching { name }.getOrNull()?.takeIf { it.isNotBlank() } ?: "未命名设备"

/**
 * Name fragments of common BLE serial (transparent UART) modules and instrument adapters.
 */
private val SERIAL_NAME_HINTS = listOf("SPP", "UART", "SERIAL", "HC-0", "HM-1", "JDY", "BT05", "MSKF", "SKG")

/**
 * The test is case-insensitive: "hc-05 link" uppercases to "HC-05 LINK", which contains "HC-0".
 */
internal fun String.looksSerial(): Boolean {
    val upper = uppercase()
    return SERIAL_NAME_HINTS.any { it in upper }
}
