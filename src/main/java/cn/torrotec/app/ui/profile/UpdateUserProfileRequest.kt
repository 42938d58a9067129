/*
 * Sends a profile edit for the signed-in user, taking the token and user id from the given
 * session, so callers supply only the name, email and phone.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.UserUpdateResponse
import cn.torrotec.app.data.user.UserSession

private suspend fun updateUserProfileRequest(
    apiClient: AdjustApiClient,
    activeSession: UserSession,
    username: String,
    email: String,
    phone: String,
): ApiResult<UserUpdateResponse> = apiClient.updateUserProfile(
    activeSession.token,
    activeSession.userId,
    username,
    email,
    phone,
)
