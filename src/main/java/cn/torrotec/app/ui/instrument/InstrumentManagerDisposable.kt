/*
 * Stops the given BLE manager when the surrounding DisposableEffect leaves composition.
 */
package cn.torrotec.app.ui.instrument

import androidx.compose.runtime.DisposableEffectResult
import cn.torrotec.app.data.instrument.BleInstrumentManager

class InstrumentManagerDisposable(
    private val manager: BleInstrumentManager
) : DisposableEffectResult {
    override fun dispose() {
        manager.stop()
    }
}
