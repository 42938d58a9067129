/*
 * Marks the confirm-payment step busy, shows a progress message, awaits the claim and writes the
 * outcome into the status state before clearing busy.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.user.UserSession

suspend fun confirmManualPayment(
    manualPaymentBusy: MutableState<Boolean>,
    planStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    session: UserSession,
    order: ManualPaymentOrderDto,
) {
    manualPaymentBusy.value = true
    planStatus.value = "正在提交付款确认..."
    when (val claimResult = claimManualPaymentResult(apiClient, session, order)) {
        is ApiResult.Success -> {
            val response = claimResult.value
            // A blank server message falls back to the fixed pending-review text, so the status
            // never ends up empty on success.
            planStatus.value = response.msg.ifBlank { "已提交付款确认，请等待管理员审核。" }
        }
        is ApiResult.Failure -> planStatus.value = claimResult.message
    }
    manualPaymentBusy.value = false
}
