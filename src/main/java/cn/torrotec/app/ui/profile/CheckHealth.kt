/*
 * Private suspend wrapper returning the API client's health call result.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient

private suspend fun checkHealth(apiClient: AdjustApiClient) = apiClient.health()
