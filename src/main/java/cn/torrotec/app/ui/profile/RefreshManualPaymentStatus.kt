/*
 * Refreshes a manual-payment order from the UI: it flags busy, fetches the status and shows it as
 * text, and on a settled status chains into the billing refresh with all the profile state that
 * refresh may update. Busy is cleared once that call returns, and a failure only replaces the
 * status text.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Apart from manualPaymentBusy and order, every parameter is forwarded to refreshBillingStatus;
 * planStatus and apiClient are also used directly here.
 */
internal suspend fun refreshManualPaymentStatus(
    manualPaymentBusy: MutableState<Boolean>,
    planStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    order: ManualPaymentOrderDto,
    scope: CoroutineScope,
    userSession: MutableState<UserSession?>,
    sessionStore: UserSessionStore,
    userState: MutableState<ProfileUserState>,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    cloudStatus: MutableState<String>,
    authMode: MutableState<ProfileAuthMode>,
    page: MutableState<ProfilePage>,
) {
    manualPaymentBusy.value = true
    planStatus.value = "正在刷新订单状态..."
    when (val result = fetchManualPaymentStatus(apiClient, order)) {
        is ApiResult.Success -> {
            val status = result.value.status
            planStatus.value = manualPaymentStatusText(status)
            // Only these three status strings trigger a billing refresh; any other value, such as
            // a pending one, just shows its text.
            if (status == "verified" || status == "paid" || status == "completed") {
                refreshBillingStatus(
                    scope = scope,
                    userSession = userSession,
                    planStatus = planStatus,
                    apiClient = apiClient,
                    sessionStore = sessionStore,
                    userState = userState,
                    cloudProjects = cloudProjects,
                    cloudStatus = cloudStatus,
                    authMode = authMode,
                    page = page,
                )
            }
        }
        is ApiResult.Failure -> planStatus.value = result.message
    }
    manualPaymentBusy.value = false
}
