/*
 * Holds the app-shell actions that change the shared Compose state: opening, importing and saving
 * projects, switching schemes, and running a computation guarded by login and server quota. Most
 * actions take MutableState holders and write them in a fixed order (project, then scheme, then a
 * cleared result), so a result never stays beside a project or scheme it was not computed from.
 * runGuardedComputation validates the input locally, reloads the session, refreshes billing,
 * checks the quota, computes, and only after consuming quota publishes the result. The disable and
 * restore actions edit the project, clear the result and launch that guarded run in a coroutine.
 * The remaining helpers build .json file names, read documents from URIs and build upload payloads
 * hashed over key-sorted JSON.
 */
package cn.torrotec.app.ui.shell

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.ProjectImportParser
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.withBillingStatus
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.activeForAdjustment
import cn.torrotec.app.domain.model.disabledObservationCount
import cn.torrotec.app.domain.model.disablingFirstObservation
import cn.torrotec.app.domain.model.restoringDisabledObservations
import cn.torrotec.app.ui.instrument.ImportedInstrumentProject
import cn.torrotec.app.ui.profile.CloudUploadPayload
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun updateActiveProject(
    activeProject: MutableState<ActiveProject?>,
    result: MutableState<AdjustmentResult?>,
    file: RawProjectFile,
) {
    // With no active project this stays null. The result is cleared because it was computed from
    // the previous file.
    activeProject.value = activeProject.value?.copy(project = file)
    result.value = null
}

internal fun updateScheme(
    scheme: MutableState<AdjustmentScheme>,
    result: MutableState<AdjustmentResult?>,
    newScheme: AdjustmentScheme,
) {
    scheme.value = newScheme
    // Clears the result so no result computed under the old scheme stays on screen.
    result.value = null
}

internal fun saveCurrentProject(
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    activeProject: MutableState<ActiveProject?>,
) {
    // Without an active project the save dialog is never launched.
    val active = activeProject.value ?: return
    // The launcher's input is the suggested name: the stored file name, or "<projectName>.json"
    // when that is blank, run through safeJsonFileName. For example, "a/b" becomes "a_b.json".
    saveLauncher.launch(
        safeJsonFileName(
            active.fileName.ifBlank {
                "${active.project.projectName}.json"
            }
        ),
    )
}

internal fun applyRecentProject(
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
    // This runs first so the scheme is derived from the opened project and the stale result is
    // cleared before anything else changes.
    setActiveProject(
        next = project,
        updateProject = { activeProject.value = it },
        updateScheme = { scheme.value = it },
        updateResult = { result.value = it },
    )
    // Set to the same project that was just activated, so right after opening the two are equal.
    rawProjectFile.value = project.project
    // Keeps the record's uri so reopening targets the same document. The returned list replaces
    // the shown recent projects.
    recentProjects.value = recentStore.remember(project.toRecentRecord(record.uri))
    // After opening, the user lands on the input page.
    destination.value = AppDestination.Input
    Toast.makeText(context, "已打开 ${project.fileName}", Toast.LENGTH_SHORT).show()
}

// Validates input and login, refreshes billing status, checks the calculation quota,
// computes locally and only publishes the result once the quota has been consumed.
internal suspend fun runGuardedComputation(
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
    // Validation runs on the activeForAdjustment view of the file, while compute further down is
    // given rawProjectFile itself.
    val active = rawProjectFile.activeForAdjustment()
    val validationIssues = validateAdjustmentInput(active)
    // Any local issue stops the run here, before any network call, so an invalid input never
    // touches the quota.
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

    // `!= true` covers both a missing session and a stored session that is not logged in.
    if (currentSession?.isLoggedIn != true) {
        Toast.makeText(context, "请先登录 ADJUST 账号后再计算。", Toast.LENGTH_LONG).show()
        destination.value = AppDestination.Profile
        return false
    }

    // Network calls run on the IO dispatcher. withContext resumes on the caller's context, so the
    // toasts and state writes below stay on that context.
    val billingResult =
        withContext(Dispatchers.IO) {
            // All three server calls use currentSession.token, including after session.value has
            // been replaced with an updated copy.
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
            // An unauthorized billing reply ends the run at once; the quota is never checked.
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

    // A successful quota check only refreshes billing status. The actual decrement happens through
    // consumeCalculationQuota after computing.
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
                // For a non-auth failure the server's message text is shown as is.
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
    // Consumption happens after a successful local compute, so a compute that throws leaves the
    // quota untouched and propagates out of this function.
    val consumeResult =
        withContext(Dispatchers.IO) {
            apiClient.consumeCalculationQuota(currentSession.token)
        }

    // True only when consumption succeeds; every other path has already shown its own toast or
    // redirected to Profile.
    return when (consumeResult) {
        is ApiResult.Success -> {
            val updatedSession = (session.value ?: currentSession).withBillingStatus(consumeResult.value)
            sessionStore.save(updatedSession)
            session.value = updatedSession
            // The result is written last, after the session, so a published result always goes
            // with an updated session.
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

internal fun disableGrossObservationAndRecompute(
    context: Context,
    scope: CoroutineScope,
    projectState: MutableState<ActiveProject?>,
    resultState: MutableState<AdjustmentResult?>,
    destinationState: MutableState<AppDestination>,
    userSessionStore: UserSessionStore,
    engine: LocalAdjustmentEngine,
    userSessionState: MutableState<UserSession?>,
    client: AdjustApiClient,
    schemeState: MutableState<AdjustmentScheme>,
    record: GrossErrorRecord,
) {
    // With no active project nothing happens and no message is shown.
    val active = projectState.value ?: return
    // The residual is shown as an absolute value to two decimals; for example, -3.456 is written
    // as 3.46.
    val reason = "粗差探测标记：${record.kind.title} ${record.station} -> ${record.target}，标准残差 %.2f。".format(abs(record.standardizedResidual))
    val disabled = active.project.disablingFirstObservation(record, reason)
    // disablingFirstObservation returns an equal project when nothing matches the record, so
    // equality here means no observation was disabled and no state has changed yet.
    if (disabled == active.project) {
        Toast.makeText(context, "当前项目中未找到该粗差观测。", Toast.LENGTH_LONG).show()
        return
    }
    // The edited project is stored and the old result cleared before computing, so a result from
    // the previous observation set is never shown alongside the edited project.
    setActiveProject(projectState, active.copy(project = disabled))
    setAdjustmentResult(resultState, null)
    // The user is sent to the compute page before the coroutine starts, so they see it while the
    // guarded run proceeds.
    setDestination(destinationState, AppDestination.Compute)
    // The launched run uses the scope's dispatcher. Validation, login and quota failures are
    // reported by runGuardedComputation itself, so only success needs a message here.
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

internal fun restoreDisabledObservationsAndRecompute(
    scope: CoroutineScope,
    projectState: MutableState<ActiveProject?>,
    resultState: MutableState<AdjustmentResult?>,
    destinationState: MutableState<AppDestination>,
    context: Context,
    userSessionStore: UserSessionStore,
    engine: LocalAdjustmentEngine,
    userSessionState: MutableState<UserSession?>,
    client: AdjustApiClient,
    schemeState: MutableState<AdjustmentScheme>,
) {
    // With no active project the call returns without any feedback.
    val active = projectState.value ?: return
    // With nothing disabled there is nothing to restore: no state is touched and no recompute is
    // started.
    if (active.project.disabledObservationCount == 0) return
    // The restored project becomes the active project and is also the snapshot passed to the run
    // below.
    val restored = active.project.restoringDisabledObservations()
    // Same order as the disable action: store the edited project, clear the old result, then
    // switch to the compute page.
    setActiveProject(projectState, active.copy(project = restored))
    setAdjustmentResult(resultState, null)
    setDestination(destinationState, AppDestination.Compute)
    scope.launch {
        // Runs on the restored snapshot rather than on projectState, so edits made while the run
        // is in progress do not change its input.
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
        // On failure no extra toast is shown, because the guarded run has already reported why it
        // stopped.
        if (ok) {
            Toast.makeText(context, "已恢复禁用观测并完成重算。", Toast.LENGTH_SHORT).show()
        }
    }
}

// The server reports authentication problems only through the failure message text.
internal fun ApiResult.Failure.isUnauthorized(): Boolean =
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
    // If clear throws, the in-memory session, the navigation and the toast below are all skipped.
    store.clear()
    updateSession(null)
    // Navigation to Profile happens after the session is null, so the profile screen shows the
    // logged-out state.
    goProfile()
    Toast.makeText(context, "登录已失效，请重新登录本地 ADJUST-Web 账号。", Toast.LENGTH_LONG).show()
}

internal fun importInstrumentProject(
    projectState: MutableState<ActiveProject?>,
    baselineState: MutableState<RawProjectFile?>,
    pendingState: MutableState<(() -> Unit)?>,
    recentStore: RecentProjectStore,
    cacheStore: CloudProjectCacheStore,
    context: Context,
    schemeState: MutableState<AdjustmentScheme>,
    resultState: MutableState<AdjustmentResult?>,
    recentState: MutableState<List<RecentProjectRecord>>,
    destinationState: MutableState<AppDestination>,
    importPendingState: MutableState<Boolean>,
    imported: ImportedInstrumentProject,
) {
    // Importing may be held as a pending action instead of running now, so finishInstrumentImport
    // can run later or not at all.
    runOrConfirmReplacement(
        activeProject = projectState.value,
        activeBaseline = baselineState.value,
        updatePending = { action -> setPendingAction(pendingState, action) },
    ) {
        // This lambda is what may be held as pending, and it captures the imported project and
        // every state holder, so it can finish the import later.
        finishInstrumentImport(imported, recentStore, cacheStore, context, projectState, schemeState, resultState, baselineState, recentState, destinationState, importPendingState)
    }
}

private fun finishInstrumentImport(
    project: ImportedInstrumentProject,
    recentStore: RecentProjectStore,
    cacheStore: CloudProjectCacheStore,
    context: Context,
    projectState: MutableState<ActiveProject?>,
    schemeState: MutableState<AdjustmentScheme>,
    resultState: MutableState<AdjustmentResult?>,
    baselineState: MutableState<RawProjectFile?>,
    recentState: MutableState<List<RecentProjectRecord>>,
    destinationState: MutableState<AppDestination>,
    importPendingState: MutableState<Boolean>,
) {
    // A blank file name falls back to the project name. The repaired name is used as the cache
    // name, the active name and in the toast.
    val repairedName = safeJsonFileName(project.fileName.ifBlank { project.project.projectName })
    // The third argument is false here, as in readProjectFromUri, while sample projects pass true.
    val active = ActiveProject(repairedName, project.project, false)
    // Uses the lambda overload, which derives the scheme from the imported project before writing
    // project, scheme and a null result.
    setActiveProject(active, { setActiveProject(projectState, it) }, { setAdjustmentScheme(schemeState, it) }, { setAdjustmentResult(resultState, it) })
    // The imported project becomes its own baseline, so it counts as unedited and a later
    // replacement runs without confirmation.
    setRawProjectFile(baselineState, active.project)
    // The project is saved to the cache first, and the value that save returns is what the recent
    // list remembers.
    setRecentProjects(recentState, recentStore.remember(cacheStore.save(repairedName, active.project)))
    // The user lands on the input page with the newly imported project.
    setDestination(destinationState, AppDestination.Input)
    // The import-pending flag is cleared only when the import actually finishes, so it stays set
    // while the replacement waits for confirmation.
    importPendingState.value = false
    Toast.makeText(context, "已导入仪器数据：$repairedName", Toast.LENGTH_SHORT).show()
}

// When the active project has edits beyond its baseline, the action is held back for confirmation.
internal fun runOrConfirmReplacement(
    activeProject: ActiveProject?,
    activeBaseline: RawProjectFile?,
    updatePending: (() -> Unit) -> Unit,
    action: () -> Unit,
) {
    // Only a project that differs from its recorded baseline asks for confirmation. With no active
    // project or no baseline, the action runs at once.
    if (activeProject?.project != null && activeBaseline != null && activeProject.project != activeBaseline) {
        // For example, a project edited since it was opened no longer equals its baseline, so the
        // action is handed to updatePending instead of running. With setPendingAction as the
        // callback, it replaces any action already pending.
        updatePending(action)
    } else {
        // Also reached when the project still equals its baseline, so an unedited project is
        // replaced without asking.
        action()
    }
}

internal fun SampleProjectEntry.toActiveProject(): ActiveProject {
    // The display name is taken from the sample's path; the path itself is kept unchanged as the
    // file name below.
    val displayName = sampleDisplayName(fileName)
    // Samples are marked with true, unlike imported or opened files.
    return ActiveProject(fileName, project.withDisplayName(displayName), true)
}

private fun RawProjectFile.withDisplayName(name: String): RawProjectFile {
    // Plus overwrites any existing NAME or Name key, so the sample's file name always wins over
    // the name stored inside the sample.
    return copy(net = net.orEmpty() + mapOf("NAME" to JsonPrimitive(name), "Name" to JsonPrimitive(name)))
}

/**
 * Stamped with the current wall-clock time in milliseconds, so remembering a project again gives
 * it a newer timestamp.
 */
internal fun ActiveProject.toRecentRecord(uri: String): RecentProjectRecord =
    RecentProjectRecord(uri, fileName, project.projectName, System.currentTimeMillis())

internal fun setActiveProject(
    next: ActiveProject,
    updateProject: (ActiveProject) -> Unit,
    updateScheme: (AdjustmentScheme) -> Unit,
    updateResult: (AdjustmentResult?) -> Unit
) {
    // The scheme is computed before any update, so if it throws, no state changes; the old result
    // is cleared because it belongs to the previous project.
    val scheme = next.project.calculationScheme()
    // Project, scheme, result: callers see the new project first, and the result is null by the
    // time this returns.
    updateProject(next)
    updateScheme(scheme)
    updateResult(null)
}

/**
 * Returns null when the provider gives no row or no DISPLAY_NAME column, and the caller then falls
 * back to a default name.
 */
private fun documentFileName(context: Context, uri: Uri): String? {
    // File URIs have no provider to query, so the last path segment serves as the name.
    if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment
    // The query may return a null cursor. use closes a non-null cursor on every path, including
    // the early return inside.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
        if (cursor?.moveToFirst() == true) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 for a missing column, so a negative index falls through to
            // the null result.
            if (index >= 0) return cursor.getString(index)
        }
    }
    return null
}

internal fun readProjectFromUri(context: Context, uri: Uri): ActiveProject {
    // The fallback name ensures ProjectImportParser always receives a name, even when the provider
    // reports none.
    val fileName = documentFileName(context, uri) ?: "导入项目.json"
    // The whole document is read into memory. A missing path or stream throws
    // IllegalStateException, which this function does not catch.
    val bytes = if (uri.scheme == ContentResolver.SCHEME_FILE) {
        File(uri.path ?: throw IllegalStateException("无效文件路径")).readBytes()
    } else {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("无法读取文件")
    }
    // The parser receives the file name along with the bytes, so the name can influence how the
    // content is parsed.
    val project = ProjectImportParser.parse(fileName, bytes)
    // The stored name is sanitized and falls back to the project name when blank; for example,
    // "x:y.JSON" becomes "x_y.JSON".
    return ActiveProject(safeJsonFileName(fileName.ifBlank { project.projectName }), project, false)
}

internal fun cloudUploadPayload(
    fileName: String,
    project: RawProjectFile,
    scheme: AdjustmentScheme,
    result: AdjustmentResult? = null
): CloudUploadPayload {
    // The result is optional, so a payload can carry the project and scheme without any computed
    // result.
    val content = ProjectJsonCodec.encode(project, scheme, result)
    val safeName = safeJsonFileName(fileName.ifBlank { project.projectName })
    // The size counts UTF-8 bytes, not characters (a CJK character counts as 3). The hash is taken
    // over canonical JSON re-parsed from content, so the same data with a different key order
    // gives the same hash.
    return CloudUploadPayload(
        safeName,
        content,
        content.toByteArray(Charsets.UTF_8).size.toLong(),
        sha256(canonicalJson(Json.parseToJsonElement(content)))
    )
}

internal fun safeJsonFileName(name: String): String {
    // Each of \ / : * ? " < > | becomes "_", so "a/b:c" gives "a_b_c.json"; "X.JSON" keeps its
    // suffix.
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    return if (cleaned.endsWith(".json", true)) cleaned else "$cleaned.json"
}

// Renders JSON with object keys sorted so the hash does not depend on key order.
private fun canonicalJson(element: JsonElement): String = when (element) {
    is JsonObject -> element.entries
        .sortedBy { it.key }
        .joinToString(prefix = "{", postfix = "}") { (key, value) ->
            "${JsonPrimitive(key)}:${canonicalJson(value)}"
        }
    is JsonArray -> element.joinToString(prefix = "[", postfix = "]") { canonicalJson(it) }
    else -> element.toString()
}

/**
 * "samples/demo.json" gives "demo"; only ".json" or ".JSON" is removed, so "a.Json" stays whole.
 */
private fun sampleDisplayName(fileName: String): String {
    return fileName
        .substringAfterLast('/')
        .removeSuffix(".json")
        .removeSuffix(".JSON")
        .trim()
        .ifBlank { "未命名项目" }
}

private fun validateAdjustmentInput(project: RawProjectFile): List<String> {
    // Checks run in a fixed order and each appends its messages, so the 8-message cap at the end
    // keeps the earliest ones.
    val messages = mutableListOf<String>()
    if (project.stations.isEmpty()) messages += "至少需要录入 1 个测站。"
    if (project.observations.isEmpty()) messages += "至少需要录入 1 条观测。"

    // Names are trimmed once here; the blank, duplicate and lookup checks below all use these
    // trimmed forms.
    val stationNames = project.stations.map { it.name.trim() }
    if (stationNames.any { it.isBlank() }) messages += "测站点号不能为空。"
    // Names are compared trimmed and case-insensitively; each group reports its first spelling,
    // and at most 4 are shown.
    val duplicates = stationNames
        .filter { it.isNotBlank() }
        .groupBy { it.lowercase() }
        .values
        .filter { it.size > 1 }
        .map { it.first() }
        .sorted()
    // For example, stations "P2", "p2", "P1", "p1" give the groups ["P2","p2"] and ["P1","p1"],
    // which report "P2" and "P1"; after sorting the message lists "P1、P2". Only the first 4 names
    // are listed.
    if (duplicates.isNotEmpty()) messages += "测站点号重复：${duplicates.take(4).joinToString("、")}。"

    // The lowercase key set lets observations below match station names case-insensitively.
    val stationKeys = stationNames.map { it.lowercase() }.toSet()
    // If two table entries share a name, associateBy keeps the last one.
    val coordinateStations = project.stationsCoordinates.orEmpty().associateBy { it.name.trim().lowercase() }
    // Only stations whose type falls in the known-point set must carry coordinates; all other
    // types are not checked here.
    val knownStations = project.stations.filter { isKnownPointType(it.type) }
    if (knownStations.isEmpty()) {
        messages += "至少需要 1 个已知点。"
    }
    knownStations.forEach { station ->
        val name = station.name.trim().ifBlank { "未命名点" }
        val coords = coordinateStations[station.name.trim().lowercase()]
        // A station's own coordinate overrides the coordinate-table entry one axis at a time, so
        // the two sources can mix.
        val x = station.x ?: coords?.x
        val y = station.y ?: coords?.y
        val z = station.z ?: coords?.z
        // A known point passes with a full XY pair, with H alone, or with both; X without Y is
        // still flagged.
        if ((x == null || y == null) && z == null) {
            messages += "已知点 $name 缺少坐标，请至少录入 XY 或 H。"
        } else if ((x == null) != (y == null)) {
            messages += "已知点 $name 的平面坐标不完整，X/Y 需同时填写。"
        }
    }
    project.observations.forEach { observation ->
        val station = observation.station.trim()
        val target = observation.target.trim()
        // A record with a blank end gets a generic label, because "station -> target" would be
        // unreadable.
        val label = if (station.isBlank() || target.isBlank()) "观测记录" else "$station -> $target"
        if (station.isBlank() || target.isBlank()) messages += "$label 的测站或目标点不能为空。"
        // A blank station is reported only by the emptiness check above, not also as a missing
        // reference.
        if (station.isNotBlank() && station.lowercase() !in stationKeys) messages += "观测 $label 引用了不存在的测站 $station。"
        if (target.isNotBlank() && target.lowercase() !in stationKeys) messages += "观测 $label 引用了不存在的目标点 $target。"
        // The comparison ignores case, so "a" -> "A" counts as the same point.
        if (station.isNotBlank() && station.equals(target, true)) messages += "观测 $label 的测站和目标点不能相同。"
        // Zero is rejected as well as negative values; a missing distance is not checked.
        observation.distance?.let { if (it <= 0.0) messages += "观测 $label 的距离必须大于 0。" }
        // The range is half-open: 0.0 passes and 360.0 fails.
        observation.direction?.let { if (it < 0.0 || it >= 360.0) messages += "观测 $label 的方向值应在 0 到 360 之间。" }
        // The limit applies to the magnitude, so -10000.5 is flagged and 10000.0 passes.
        observation.height?.let { if (abs(it) > 10_000.0) messages += "观测 $label 的高差数值异常，请检查单位。" }
    }
    // At most 8 messages are returned, so later checks can be dropped when earlier ones fill the
    // list.
    return messages.take(8)
}

/** Builds a header line followed by the issues as a numbered list, one per line. */
private fun validationMessage(issues: List<String>): String {
  // Numbering starts at 1. With an empty list only the header and a trailing newline remain.
  return "数据检查未通过：\n" + issues.mapIndexed { index, issue -> "${index + 1}. $issue" }.joinToString("\n")
}

/**
 * A null type is never in the set, so it counts as unknown.
 */
private fun isKnownPointType(type: Int?): Boolean = type in setOf(1, 3, 4, 10, 11, 13, 14)

/** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
private fun sha256(text: String): String {
  // A fresh MessageDigest is created on each call, so no digest state is shared between calls.
  val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
  // "%02x" zero-pads each byte to two digits and prints a negative byte as unsigned, so -1 becomes
  // "ff". The 32-byte digest therefore gives exactly 64 characters.
  return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Assigning to a MutableState value makes composables that read it recompose.
 */
private fun setDestination(state: MutableState<AppDestination>, destination: AppDestination) {
  state.value = destination
}

private fun setActiveProject(state: MutableState<ActiveProject?>, project: ActiveProject) {
  state.value = project
}

private fun setRawProjectFile(state: MutableState<RawProjectFile?>, file: RawProjectFile) {
  state.value = file
}

private fun setAdjustmentScheme(state: MutableState<AdjustmentScheme>, scheme: AdjustmentScheme) {
  state.value = scheme
}

private fun setAdjustmentResult(state: MutableState<AdjustmentResult?>, result: AdjustmentResult?) {
  state.value = result
}

private fun setUserSession(state: MutableState<UserSession?>, session: UserSession) {
  state.value = session
}

private fun setCloudProjects(state: MutableState<List<CloudProjectDto>?>, list: List<CloudProjectDto>) {
  state.value = list
}

private fun setMessage(state: MutableState<String?>, string: String) {
  state.value = string
}

/**
 * Only stores the function; it is not called here.
 */
private fun setPendingAction(state: MutableState<(() -> Unit)?>, function: () -> Unit) {
  // A later call overwrites any function already stored, so at most one action is pending.
  state.value = function
}

private fun setRecentProjects(state: MutableState<List<RecentProjectRecord>>, list: List<RecentProjectRecord>) {
  // The list replaces the shown list whole; nothing is merged here.
  state.value = list
}

private fun setSecondaryMessage(state: MutableState<String?>, string: String) {
  state.value = string
}
