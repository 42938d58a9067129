/*
 * Runs the manual-payment claim request on the IO dispatcher, sending the session token with the
 * order's number and pay method, and returns the ApiResult unchanged for the caller to inspect.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.ManualPaymentClaimResponse
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.user.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun claimManualPaymentResult(
    apiClient: AdjustApiClient,
    session: UserSession,
    order: ManualPaymentOrderDto,
): ApiResult<ManualPaymentClaimResponse> = withContext(Dispatchers.IO) {
    apiClient.claimManualPayment(
        token = session.token,
        orderNo = order.orderNo,
        payMethod = order.payMethod,
    )
}
