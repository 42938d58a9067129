/*
 * When the owning Compose effect is disposed, calls the page-change callback with false.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult

class SecondaryPageDisposable(
    private val onSecondaryPageChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onSecondaryPageChange(false)
    }
}
