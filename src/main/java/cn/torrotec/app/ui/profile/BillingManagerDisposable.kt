/*
 * Ends the billing manager's connection when the Compose effect that returned this result is
 * disposed.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import cn.torrotec.app.data.billing.AdjustBillingManager

class BillingManagerDisposable(
    private val billingManager: AdjustBillingManager
) : DisposableEffectResult {
    override fun dispose() {
        billingManager.endConnection()
    }
}
