/*
 * Fetches an order's manual-payment status on the IO dispatcher by order number alone, without a
 * session token, and returns the ApiResult for the caller to branch on.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.remote.ManualPaymentStatusDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchManualPaymentStatus(
    apiClient: AdjustApiClient,
    order: ManualPaymentOrderDto,
): ApiResult<ManualPaymentStatusDto> = withContext(Dispatchers.IO) {
    apiClient.manualPaymentStatus(order.orderNo)
}
