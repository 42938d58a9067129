/*
 * Packages restoring disabled observations and recomputing as a no-argument callback. It captures
 * the coroutine scope, context, session store and state, local engine, API client and the project,
 * result, scheme and destination holders. It passes them to
 * restoreDisabledObservationsAndRecompute on every call. Unlike DisableGrossObservationAction,
 * which needs a record per call, this one takes no input, so everything the callee works on comes
 * from the held state at call time.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import kotlinx.coroutines.CoroutineScope

internal class RestoreObservationsAction(
    private val scope: CoroutineScope,
    private val activeProjectState: MutableState<ActiveProject?>,
    private val activeResultState: MutableState<AdjustmentResult?>,
    private val selectedDestinationState: MutableState<AppDestination>,
    private val context: Context,
    private val userSessionStore: UserSessionStore,
    private val engine: LocalAdjustmentEngine,
    private val userSessionState: MutableState<UserSession?>,
    private val apiClient: AdjustApiClient,
    private val activeSchemeState: MutableState<AdjustmentScheme>,
) : () -> Unit {
    override fun invoke() = restoreDisabledObservationsAndRecompute(
        scope = scope,
        projectState = activeProjectState,
        resultState = activeResultState,
        destinationState = selectedDestinationState,
        context = context,
        userSessionStore = userSessionStore,
        engine = engine,
        userSessionState = userSessionState,
        client = apiClient,
        schemeState = activeSchemeState
    )
}
