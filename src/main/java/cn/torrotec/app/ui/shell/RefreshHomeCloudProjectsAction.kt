/*
 * Packages the home cloud-project refresh as a no-argument callback. It holds the session store
 * and state, the coroutine scope, the API client and the holders for the project list and the
 * nullable status string. It forwards all of them to refreshHomeCloudProjects whenever it is
 * invoked. The scope is passed along and not used here, so any launching is left to that function.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.CoroutineScope

internal class RefreshHomeCloudProjectsAction(
    private val userSessionStore: UserSessionStore,
    private val scope: CoroutineScope,
    private val userSessionState: MutableState<UserSession?>,
    private val homeCloudProjectsState: MutableState<List<CloudProjectDto>>,
    private val homeCloudStatusState: MutableState<String?>,
    private val apiClient: AdjustApiClient,
) : () -> Unit {
    override fun invoke() = refreshHomeCloudProjects(
        userSessionStore = userSessionStore,
        scope = scope,
        userSessionState = userSessionState,
        homeCloudProjectsState = homeCloudProjectsState,
        homeCloudStatusState = homeCloudStatusState,
        apiClient = apiClient
    )
}
