/*
 * Turns a gross-error record into the input of a recompute step. The instance captures the
 * coroutine scope, context, session store and state, local engine, API client and the project,
 * scheme, result and destination holders, then forwards them with the record to
 * disableGrossObservationAndRecompute. The record is the only value supplied per call; everything
 * else is fixed at construction.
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
import cn.torrotec.app.domain.model.GrossErrorRecord
import kotlinx.coroutines.CoroutineScope

/**
 * Implements (GrossErrorRecord) -> Unit, so an instance can be handed straight to code that
 * expects a record callback.
 */
internal class DisableGrossObservationAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val activeProjectState: MutableState<ActiveProject?>,
    private val activeResultState: MutableState<AdjustmentResult?>,
    private val selectedDestinationState: MutableState<AppDestination>,
    private val userSessionStore: UserSessionStore,
    private val engine: LocalAdjustmentEngine,
    private val userSessionState: MutableState<UserSession?>,
    private val apiClient: AdjustApiClient,
    private val activeSchemeState: MutableState<AdjustmentScheme>,
) : (GrossErrorRecord) -> Unit {
    /**
     * Field names differ from parameter names here: activeProjectState becomes projectState and
     * apiClient becomes client.
     */
    override fun invoke(record: GrossErrorRecord) = disableGrossObservationAndRecompute(
        context = context,
        scope = scope,
        projectState = activeProjectState,
        resultState = activeResultState,
        destinationState = selectedDestinationState,
        userSessionStore = userSessionStore,
        engine = engine,
        userSessionState = userSessionState,
        client = apiClient,
        schemeState = activeSchemeState,
        record = record
    )
}
