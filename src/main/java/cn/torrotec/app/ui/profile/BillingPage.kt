/*
 * Builds the plan purchase page and the manual payment dialog entirely from state passed in, and
 * sends every action out through a callback. The list shows, in order, the header, the user card,
 * the plan section, the Play restore button and a QR purchase card with one button per plan
 * option. Setting manualOption opens the dialog over the list, and the dialog stays until the
 * caller clears it through onCloseManualPayment. billingPageWithComposer lets BillingPageContent
 * run this private composable with a Composer it already holds.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.data.remote.ManualPaymentOrderDto

/**
 * The plan page: the user card, the plans with their Google Play buttons, restoring Play
 * purchases, and the manual QR payment, whose dialog is open while manualOption is set.
 */
@Composable
private fun BillingPage(
    state: ProfileUserState,
    planOptions: List<BillingPlanOption>,
    status: String,
    manualOption: BillingPlanOption?,
    payMethod: String,
    order: ManualPaymentOrderDto?,
    busy: Boolean,
    onBack: () -> Unit,
    onBuy: (BillingPlanOption) -> Unit,
    onPayMethodChange: (String) -> Unit,
    onManualPay: (BillingPlanOption) -> Unit,
    onCreateOrder: () -> Unit,
    onClaimOrder: () -> Unit,
    onRefreshOrder: () -> Unit,
    onCloseManualPayment: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ProfilePageList(modifier) {
        item { SecondaryPageHeader("套餐购买", onBack) }
        // The user card is shown for reference only, because its click handler does nothing.
        item { UserCard(state, onClick = {}) }
        item { planSectionContent(state, planOptions, onBuy, status) }
        item {
            ADCapsuleButton("恢复 Google Play 购买", ADIcons.refresh, modifier = Modifier.fillMaxWidth(), onClick = onRestore)
        }
        item {
            ADSectionCard("扫码付款") {
                Text(
                    "无法使用 Google Play 时，可用支付宝或微信扫码付款，管理员确认后开通套餐。",
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // There is one QR button per plan, in the same order as planOptions. An empty list
                // leaves only the explanation text inside the card.
                planOptions.forEach { option ->
                    ADCapsuleButton(
                        "扫码购买${option.name}",
                        ADIcons.creditCard,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onManualPay(option) },
                    )
                }
            }
        }
    }
    // The dialog exists only while manualOption is non-null, and the option it carries is the plan
    // that the order is created for.
    manualOption?.let { option ->
        // A running request keeps the dialog open, as its close button does.
        Dialog(onDismissRequest = { if (!busy) onCloseManualPayment() }) {
            Surface(shape = RoundedCornerShape(ADRadius.xl), color = ADColors.surface) {
                // ManualPaymentDialogContent returns something callable, and the trailing () runs
                // it inside the Surface with the same busy flag that guards dismissal above.
                ManualPaymentDialogContent(
                    option, order, status, payMethod, onPayMethodChange, busy,
                    onCreateOrder, onClaimOrder, onRefreshOrder, onCloseManualPayment,
                )()
            }
        }
    }
}

// BillingPageContent runs this call with an explicit composer.
@Suppress("UNCHECKED_CAST")
internal fun billingPageWithComposer(
    state: ProfileUserState,
    planOptions: List<BillingPlanOption>,
    status: String,
    manualOption: BillingPlanOption?,
    payMethod: String,
    order: ManualPaymentOrderDto?,
    busy: Boolean,
    onBack: () -> Unit,
    onBuy: (BillingPlanOption) -> Unit,
    onPayMethodChange: (String) -> Unit,
    onManualPay: (BillingPlanOption) -> Unit,
    onCreateOrder: () -> Unit,
    onClaimOrder: () -> Unit,
    onRefreshOrder: () -> Unit,
    onCloseManualPayment: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = (@Composable {
    // The @Composable lambda is cast to its (Composer, Int) -> Unit form and called directly with
    // the given composer and changedFlags, so BillingPage runs under the caller's composer.
    BillingPage(
        state, planOptions, status, manualOption, payMethod, order, busy, onBack, onBuy, onPayMethodChange,
        onManualPay, onCreateOrder, onClaimOrder, onRefreshOrder, onCloseManualPayment, onRestore, modifier,
    )
} as (Composer, Int) -> Unit)(composer, changedFlags)
