/*
 * Wraps runGuardedComputation as a suspending predicate over a raw project file. Construction
 * fixes the context, session store and state, local engine, API client and the destination, scheme
 * and result holders. Each call supplies only the file and returns the Boolean that
 * runGuardedComputation produces. Being suspend, it must be called from a coroutine, and it
 * launches nothing itself.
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
import cn.torrotec.app.domain.model.RawProjectFile

internal class GuardedComputationHandler(
    private val context: Context,
    private val userSessionStore: UserSessionStore,
    private val engine: LocalAdjustmentEngine,
    private val userSessionState: MutableState<UserSession?>,
    private val selectedDestinationState: MutableState<AppDestination>,
    private val apiClient: AdjustApiClient,
    private val activeSchemeState: MutableState<AdjustmentScheme>,
    private val activeResultState: MutableState<AdjustmentResult?>,
) : suspend (RawProjectFile) -> Boolean {
    /**
     * The holders go to parameters named session, destination, scheme and result, not to names
     * ending in State.
     */
    override suspend fun invoke(file: RawProjectFile): Boolean = runGuardedComputation(
        context = context,
        sessionStore = userSessionStore,
        engine = engine,
        session = userSessionState,
        destination = selectedDestinationState,
        apiClient = apiClient,
        scheme = activeSchemeState,
        result = activeResultState,
        rawProjectFile = file
    )
}
