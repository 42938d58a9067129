/*
 * Creates a manual payment order for the chosen billing plan, using its code and the payment
 * method currently held in state, and keeps the returned order for display. Unlike the profile
 * actions, it takes a non-null session and sends only its token. The busy flag brackets the
 * request, and the status text reports progress, success or the server message.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.user.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdjustApiClient.startManualPayment(
    session: UserSession,
    option: BillingPlanOption,
    manualPaymentMethodState: MutableState<String>,
    manualPaymentOrderState: MutableState<ManualPaymentOrderDto?>,
    manualPaymentBusyState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    manualPaymentBusyState.value = true
    statusState.value = "正在创建订单..."
    when (val result = withContext(Dispatchers.IO) {
        createManualPaymentOrder(
            session.token,
            option.code,
            manualPaymentMethodState.value
        )
    }) {
        is ApiResult.Success -> {
            manualPaymentOrderState.value = result.value
            statusState.value = "订单已创建，请扫码支付后提交确认。"
        }
        is ApiResult.Failure -> statusState.value = result.message
    }
    // Reached after either result branch, so the flag is cleared whether the order was created or
    // refused.
    manualPaymentBusyState.value = false
}
