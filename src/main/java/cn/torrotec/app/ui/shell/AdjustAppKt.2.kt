package cn.torrotec.app.ui.shell

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.disablingFirstObservation
import cn.torrotec.app.domain.model.disabledObservationCount
import cn.torrotec.app.domain.model.restoringDisabledObservations
import cn.torrotec.app.ui.instrument.ImportedInstrumentProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun disableGrossObservationAndRecompute(
    context: Context,
    scope: CoroutineScope,
    projectState: MutableState<ActiveProject?>,
    resultState: MutableState<AdjustmentResult?>,
    destinationState: MutableState<AppDestination>,
    userSessionStore: UserSessionStore,
    engine: LocalAdjustmentEngine,
    userSessionState: MutableState<UserSession?>,
    client: AdjustApiClient,
    schemeState: MutableState<AdjustmentScheme?>,
    record: GrossErrorRecord,
) {
    val active = readActiveProject(projectState) ?: return
    // The residual is shown as an absolute value to two decimals; for example, -3.456 is written
    // as 3.46.
    val reason = "粗差探测标记：${record.kind.title} ${record.station} -> ${record.target}，标准残差 %.2f。".format(kotlin.math.abs(record.standardizedResidual))
    val disabled = active.project.disablingFirstObservation(record, reason)
    // disablingFirstObservation returns an equal project when nothing matches the record, so
    // equality here means no observation was disabled and no state has changed yet.
    if (disabled == active.project) {
        Toast.makeText(context, "当前项目中未找到该粗差观测。", Toast.LENGTH_LONG).show()
        return
    }
    // The edited project is stored and the old result cleared before computing, so a result from
    // the previous observation set is never shown alongside the edited project.
    writeActiveProject(projectState, active.copy(project = disabled))
    writeResult(resultState, null)
    writeDestination(destinationState, AppDestination.Compute)
    scope.launch {
        // The local snapshot is computed, not the state, so a later edit of projectState does not
        // change this run.
        val ok = runGuardedComputation(
            context,
            userSessionStore,
            engine,
            userSessionState,
            destinationState,
            client,
            schemeState,
            resultState,
            disabled,
        )
        // The confirmation toast appears only when the guarded computation reports success.
        if (ok) {
            Toast.makeText(context, "已禁用该观测并完成重算。", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun restoreDisabledObservationsAndRecompute(
    scope: CoroutineScope,
    projectState: MutableState<ActiveProject?>,
    resultState: MutableState<AdjustmentResult?>,
    destinationState: MutableState<AppDestination>,
    context: Context,
    userSessionStore: UserSessionStore,
    engine: LocalAdjustmentEngine,
    userSessionState: MutableState<UserSession?>,
    client: AdjustApiClient,
    schemeState: MutableState<AdjustmentScheme?>,
) {
    val active = readActiveProject(projectState) ?: return
    // With nothing disabled there is nothing to restore: no state is touched and no recompute is
    // started.
    if (active.project.disabledObservationCount == 0) return
    val restored = active.project.restoringDisabledObservations()
    writeActiveProject(projectState, active.copy(project = restored))
    writeResult(resultState, null)
    writeDestination(destinationState, AppDestination.Compute)
    scope.launch {
        val ok = runGuardedComputation(
            context,
            userSessionStore,
            engine,
            userSessionState,
            destinationState,
            client,
            schemeState,
            resultState,
            restored,
        )
        if (ok) {
            Toast.makeText(context, "已恢复禁用观测并完成重算。", Toast.LENGTH_SHORT).show()
        }
    }
}

// The server reports authentication problems only through the failure message text.
private fun ApiResult.Failure.isUnauthorized(): Boolean =
    message.contains("401") ||
        message.contains("认证") ||
        message.contains("令牌") ||
        message.contains("用户不存在") ||
        message.contains("Unauthorized", ignoreCase = true)

/**
 * The stored session is cleared before the in-memory one, so the invalid login is not kept for the
 * next launch.
 */
private fun clearInvalidSession(store: UserSessionStore, updateSession: (UserSession?) -> Unit, goProfile: () -> Unit, context: Context) {
    store.clear()
    updateSession(null)
    goProfile()
    Toast.makeText(context, "登录已失效，请重新登录本地 ADJUST-Web 账号。", Toast.LENGTH_LONG).show()
}

private fun importInstrumentProject(
    projectState: MutableState<ActiveProject?>,
    baselineState: MutableState<RawProjectFile?>,
    pendingState: MutableState<(() -> Unit)?>,
    recentStore: RecentProjectStore,
    cacheStore: CloudProjectCacheStore,
    context: Context,
    schemeState: MutableState<AdjustmentScheme?>,
    resultState: MutableState<AdjustmentResult?>,
    recentState: MutableState<List<RecentProjectRecord>>,
    destinationState: MutableState<AppDestination>,
    importPendingState: MutableState<Boolean>,
    imported: ImportedInstrumentProject,
) {
    // Importing may be held as a pending action instead of running now, so finishInstrumentImport
    // can run later or not at all.
    runOrConfirmReplacement(
        activeProject = readActiveProject(projectState),
        activeBaseline = readBaselineFile(baselineState),
        updatePending = { action -> writePendingAction(pendingState, action) },
    ) {
        finishInstrumentImport(imported, recentStore, cacheStore, context, projectState, schemeState, resultState, baselineState, recentState, destinationState, importPendingState)
    }
}

private fun finishInstrumentImport(
    project: ImportedInstrumentProject,
    recentStore: RecentProjectStore,
    cacheStore: CloudProjectCacheStore,
    context: Context,
    projectState: MutableState<ActiveProject?>,
    schemeState: MutableState<AdjustmentScheme?>,
    resultState: MutableState<AdjustmentResult?>,
    baselineState: MutableState<RawProjectFile?>,
    recentState: MutableState<List<RecentProjectRecord>>,
    destinationState: MutableState<AppDestination>,
    importPendingState: MutableState<Boolean>,
) {
    // A blank file name falls back to the project name. The repaired name is used as the cache
    // name, the active name and in the toast.
    val repairedName = safeJsonFileName(project.fileName.ifBlank { project.project.projectName })
    val active = ActiveProject(repairedName, project.project, false)
    setActiveProject(active, { writeActiveProject(projectState, it) }, { writeScheme(schemeState, it) }, { writeResult(resultState, it) })
    // The imported project becomes its own baseline, so it counts as unedited and a later
    // replacement runs without confirmation.
    writeBaselineFile(baselineState, active.project)
    // The project is saved to the cache first, and the value that save returns is what the recent
    // list remembers.
    writeRecentProjects(recentState, recentStore.remember(cacheStore.save(repairedName, active.project)))
    writeDestination(destinationState, AppDestination.Input)
    writeImportPending(importPendingState, false)
    Toast.makeText(context, "已导入仪器数据：$repairedName", Toast.LENGTH_SHORT).show()
}

// When the active project has edits beyond its baseline, the action is held back for confirmation.
private fun runOrConfirmReplacement(
    activeProject: ActiveProject?,
    activeBaseline: RawProjectFile?,
    updatePending: (() -> Unit) -> Unit,
    action: () -> Unit,
) {
    // Only a project that differs from its recorded baseline asks for confirmation. With no active
    // project or no baseline, the action runs at once.
    if (activeProject?.project != null && activeBaseline != null && activeProject.project != activeBaseline) {
        updatePending(action)
    } else {
        action()
    }
}
