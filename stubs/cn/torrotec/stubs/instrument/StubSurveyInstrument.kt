/*
 * Stand-in for a surveying instrument behind a BLE serial (UART) adapter, for tests under
 * Robolectric: no real instrument can be had here. It lives on Robolectric's Bluetooth shadows:
 * the LE scanner finds it under a serial-looking name, a GATT connection to it offers the Nordic
 * UART service (write characteristic 6e400002, notify characteristic 6e400003 with its client
 * configuration descriptor), and when the download command of its brand is written while
 * notifications (or indications) are enabled it streams that brand's survey text (the app's own
 * samples) in 20-byte packets. All callbacks arrive on the main looper.
 */
package cn.torrotec.stubs.instrument

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.data.instrument.InstrumentSimulationSamples
import java.nio.charset.Charset
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class StubSurveyInstrument(
    val brand: InstrumentBrand = InstrumentBrand.Leica,
    val name: String = "TS-BLE SPP",
    val address: String = "00:11:22:33:44:55",
    /** The text sent on a download command; the brand's sample by default. */
    val surveyText: String = InstrumentSimulationSamples.sampleText(brand),
    val charset: Charset = Charsets.UTF_8,
    /** PROPERTY_INDICATE makes an adapter that only indicates; it then waits for the indication value. */
    val notifyProperty: Int = BluetoothGattCharacteristic.PROPERTY_NOTIFY,
) {
    /** Every command written to the write characteristic, in order. */
    val receivedCommands = mutableListOf<String>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Makes the instrument discoverable by LE scans and connectable. The adapter must be enabled
     * first (the LE scanner exists only then).
     */
    fun install(adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -58, SystemClock.elapsedRealtimeNanos()))
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        return device
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadowGatt = shadowOf(gatt)
        val app = shadowGatt.gattCallback
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            notifyProperty,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        val clientConfig = BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)
        notify.addDescriptor(clientConfig)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(notify)

        // The shadow reports writes to the callback only; the instrument listens in between.
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid != WRITE_UUID) return
                val command = String(characteristic.value, Charsets.US_ASCII)
                receivedCommands += command
                val enableValue = if (notifyProperty == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                } else {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
                val subscribed = clientConfig.value?.contentEquals(enableValue) == true
                if (command != brand.downloadCommand || !subscribed) return
                // Every chunk is queued at once with no pacing, at 20 bytes whatever MTU the app
                // negotiates. A real link delivers notifications as the radio allows and can carry
                // larger ones after an MTU exchange.
                surveyText.toByteArray(charset).asList().chunked(20).forEach { chunk ->
                    main.post { app.onCharacteristicChanged(gatt, notify, chunk.toByteArray()) }
                }
            }
        })
        main.post { shadowGatt.notifyConnection(address) }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val WRITE_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val NOTIFY_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
