/*
 * Private suspend wrapper forwarding account and password unchanged to the client's login call.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient

private suspend fun requestLogin(apiClient: AdjustApiClient, account: String, password: String) = apiClient.login(account, password)
