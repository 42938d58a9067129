/*
 * Holds every argument of one billing page call, including the changed, changed1 and defaults
 * flags, and replays that call through billingPageWithComposer whenever it is invoked with a
 * Composer and flags. It can be handed to anything that expects a Function2<Composer, Int, Unit>.
 * Each invoke renders the page with the values captured at construction and never reads them
 * again, so a new status, order or busy flag needs a new instance.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import kotlin.jvm.functions.Function2

/**
 * Stores one billing page call's arguments so the call can be replayed as a (Composer, Int) ->
 * Unit callback.
 */
internal class BillingPageContent(
    val state: ProfileUserState,
    val planOptions: List<BillingPlanOption>,
    val status: String,
    val manualOption: BillingPlanOption?,
    val payMethod: String,
    val order: ManualPaymentOrderDto?,
    val busy: Boolean,
    val onBack: () -> Unit,
    val onBuy: (BillingPlanOption) -> Unit,
    val onPayMethodChange: (String) -> Unit,
    val onManualPay: (BillingPlanOption) -> Unit,
    val onCreateOrder: () -> Unit,
    val onClaimOrder: () -> Unit,
    val onRefreshOrder: () -> Unit,
    val onCloseManualPayment: () -> Unit,
    val onRestore: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changedFlags come from the caller at each invoke and go last, after the
     * three stored flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Passed by position. status and payMethod are both String, and six () -> Unit callbacks
        // share one type, so a reorder here compiles yet sends values to the wrong parameter.
        billingPageWithComposer(
            state,
            planOptions,
            status,
            manualOption,
            payMethod,
            order,
            busy,
            onBack,
            onBuy,
            onPayMethodChange,
            onManualPay,
            onCreateOrder,
            onClaimOrder,
            onRefreshOrder,
            onCloseManualPayment,
            onRestore,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
    }
}
