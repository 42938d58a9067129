/*
 * Asks the API client for billing status, authenticating with the session token, and returns its
 * ApiResult as is.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.BillingStatusDto
import cn.torrotec.app.data.user.UserSession

suspend fun fetchBillingStatus(
    apiClient: AdjustApiClient,
    session: UserSession
): ApiResult<BillingStatusDto> {
        return apiClient.billingStatus(session.token)
}
