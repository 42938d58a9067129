package cn.torrotec.app.ui.shell

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.withBillingStatus
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.activeForAdjustment
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun updateActiveProject(
    activeProject: MutableState<ActiveProject?>,
    result: MutableState<AdjustmentResult?>,
    file: RawProjectFile,
) {
    // With no active project this stays null. The result is cleared because it was computed from
    // the previous file.
    activeProject.value = activeProject.value?.copy(project = file)
    result.value = null
}

fun updateScheme(
    scheme: MutableState<AdjustmentScheme>,
    result: MutableState<AdjustmentResult?>,
    newScheme: AdjustmentScheme,
) {
    scheme.value = newScheme
    // Clears the result so no result computed under the old scheme stays on screen.
    result.value = null
}

fun saveCurrentProject(
    saveLauncher: ManagedActivityResultLauncher<String, Uri>,
    activeProject: MutableState<ActiveProject?>,
) {
    // Without an active project the save dialog is never launched.
    val active = activeProject.value ?: return
    saveLauncher.launch(
        safeJsonFileName(
            active.fileName.ifBlank {
                "${active.project.projectName}.json"
            }
        ),
    )
}

fun applyRecentProject(
    project: ActiveProject,
    recentStore: RecentProjectStore,
    record: RecentProjectRecord,
    context: Context,
    activeProject: MutableState<ActiveProject?>,
    scheme: MutableState<AdjustmentScheme>,
    result: MutableState<AdjustmentResult?>,
    rawProjectFile: MutableState<RawProjectFile?>,
    recentProjects: MutableState<List<RecentProjectRecord>>,
    destination: MutableState<AppDestination>,
) {
    setActiveProject(
        next = project,
        updateProject = { activeProject.value = it },
        updateScheme = { scheme.value = it },
        updateResult = { result.value = it },
    )
    rawProjectFile.value = project.project
    // Keeps the record's uri so reopening targets the same document. The returned list replaces
    // the shown recent projects.
    recentProjects.value = recentStore.remember(project.toRecentRecord(record.uri))
    destination.value = AppDestination.Input
    Toast.makeText(context, "已打开 ${project.fileName}", Toast.LENGTH_SHORT).show()
}

// Validates input and login, refreshes billing status, checks the calculation quota,
// computes locally and only publishes the result once the quota has been consumed.
suspend fun runGuardedComputation(
    context: Context,
    sessionStore: UserSessionStore,
    engine: LocalAdjustmentEngine,
    session: MutableState<UserSession?>,
    destination: MutableState<AppDestination>,
    apiClient: AdjustApiClient,
    scheme: MutableState<AdjustmentScheme>,
    result: MutableState<AdjustmentResult?>,
    rawProjectFile: RawProjectFile,
): Boolean {
    val active = rawProjectFile.activeForAdjustment()
    val validationIssues = validateAdjustmentInput(active)
    if (validationIssues.isNotEmpty()) {
        Toast
            .makeText(context, validationMessage(validationIssues), Toast.LENGTH_LONG)
            .show()
        return false
    }

    // The session is reloaded from the store on each run and pushed to the UI even when logged
    // out, so the profile screen reflects the stored state.
    val currentSession = sessionStore.load()
    session.value = currentSession

    if (currentSession?.isLoggedIn != true) {
        Toast.makeText(context, "请先登录 ADJUST 账号后再计算。", Toast.LENGTH_LONG).show()
        destination.value = AppDestination.Profile
        return false
    }

    val billingResult =
        withContext(Dispatchers.IO) {
            apiClient.billingStatus(currentSession.token)
        }

    // A billing refresh failure that is not unauthorized is ignored. The run goes on with the
    // stored session and the quota check decides.
    when (billingResult) {
        is ApiResult.Success -> {
            val updatedSession = currentSession.withBillingStatus(billingResult.value)
            sessionStore.save(updatedSession)
            session.value = updatedSession
        }

        is ApiResult.Failure -> {
            if (billingResult.isUnauthorized()) {
                clearInvalidSession(
                    store = sessionStore,
                    updateSession = { session.value = it },
                    goProfile = { destination.value = AppDestination.Profile },
                    context = context,
                )
                return false
            }
        }
    }

    val quotaResult =
        withContext(Dispatchers.IO) {
            apiClient.checkCalculationQuota(currentSession.token)
        }

    when (quotaResult) {
        is ApiResult.Success -> {
            // Starts from session.value rather than currentSession so the billing status saved
            // just above is not overwritten. currentSession is the fallback if session.value is
            // null.
            val updatedSession = (session.value ?: currentSession).withBillingStatus(quotaResult.value)
            sessionStore.save(updatedSession)
            session.value = updatedSession
        }

        is ApiResult.Failure -> {
            if (quotaResult.isUnauthorized()) {
                clearInvalidSession(
                    store = sessionStore,
                    updateSession = { session.value = it },
                    goProfile = { destination.value = AppDestination.Profile },
                    context = context,
                )
            } else {
                Toast.makeText(context, quotaResult.message, Toast.LENGTH_LONG).show()
            }
            // Any quota failure stops the run before computing. Only an unauthorized failure
            // clears the session; other failures just show the message.
            return false
        }
    }

    // The result is computed before quota is consumed but only published on success. If
    // consumption fails, the computed value is dropped and result keeps its old value.
    val computed = engine.compute(rawProjectFile, scheme.value)
    val consumeResult =
        withContext(Dispatchers.IO) {
            apiClient.consumeCalculationQuota(currentSession.token)
        }

    return when (consumeResult) {
        is ApiResult.Success -> {
            val updatedSession = (session.value ?: currentSession).withBillingStatus(consumeResult.value)
            sessionStore.save(updatedSession)
            session.value = updatedSession
            result.value = computed
            true
        }

        is ApiResult.Failure -> {
            if (consumeResult.isUnauthorized()) {
                clearInvalidSession(
                    store = sessionStore,
                    updateSession = { session.value = it },
                    goProfile = { destination.value = AppDestination.Profile },
                    context = context,
                )
            } else {
                Toast.makeText(context, consumeResult.message, Toast.LENGTH_LONG).show()
            }
            false
        }
    }
}
