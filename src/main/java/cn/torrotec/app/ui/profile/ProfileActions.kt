/*
 * Profile actions that run outside composition. Each takes the MutableState holders it changes, so
 * the caller's Compose state is the only state shared between them. Server and file work runs on
 * Dispatchers.IO inside coroutines launched on the given scope, and the results are written to
 * state after withContext returns. An unauthorized failure always goes through logout and then
 * opens the login form, so the login page starts from cleared state. The remaining helpers derive
 * dates and cloud file names from server strings.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.file.ExportedResultFile
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.withBillingStatus
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.ui.shell.isUnauthorized
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the account page in the given mode. */
internal fun MutableState<ProfileAuthMode>.openAuth(page: MutableState<ProfilePage>, mode: ProfileAuthMode) {
    value = mode
    page.value = ProfilePage.Auth
}

/** Forgets the stored and in-memory session, and the cloud list that belonged to it. */
internal fun logout(
    sessionStore: UserSessionStore,
    userSession: MutableState<UserSession?>,
    userState: MutableState<ProfileUserState>,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    cloudStatus: MutableState<String>,
) {
    // The store is cleared as well as the in-memory session, so a later read of the store finds no
    // login either.
    sessionStore.clear()
    userSession.value = null
    // A default ProfileUserState replaces the user card data, and the cloud list is emptied so
    // that no previous account's files stay on screen.
    userState.value = ProfileUserState()
    cloudProjects.value = emptyList()
    cloudStatus.value = "登录后查看云端文件。"
}

/** Reloads plan and quota from the server; an expired login signs out and opens the login form. */
internal fun refreshBillingStatus(
    scope: CoroutineScope,
    userSession: MutableState<UserSession?>,
    planStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    sessionStore: UserSessionStore,
    userState: MutableState<ProfileUserState>,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    cloudStatus: MutableState<String>,
    authMode: MutableState<ProfileAuthMode>,
    page: MutableState<ProfilePage>,
) {
    // Without a logged-in session this returns at once and changes nothing, not even the status
    // text.
    val session = userSession.value?.takeIf { it.isLoggedIn } ?: return
    // The waiting text shows at once. The coroutine later overwrites it on success or on an
    // ordinary failure.
    planStatus.value = "正在刷新套餐状态..."
    scope.launch {
        when (val result = withContext(Dispatchers.IO) { fetchBillingStatus(apiClient, session) }) {
            is ApiResult.Success -> {
                // saveUserSession receives userState and runs before the message is built. That
                // message reads userState.value.remainingText.
                val updated = session.withBillingStatus(result.value)
                saveUserSession(updated, sessionStore, userSession, userState)
                planStatus.value = "当前套餐：${updated.planLabel}，${userState.value.remainingText}"
            }
            is ApiResult.Failure -> if (result.isUnauthorized()) {
                logout(sessionStore, userSession, userState, cloudProjects, cloudStatus)
                authMode.openAuth(page, ProfileAuthMode.Login)
            } else {
                planStatus.value = result.message
            }
        }
    }
}

/** Opens the cloud page and reloads both lists; signed out, the login form opens instead. */
internal fun refreshCloudProjects(
    scope: CoroutineScope,
    userSession: MutableState<UserSession?>,
    authMode: MutableState<ProfileAuthMode>,
    page: MutableState<ProfilePage>,
    cloudStatus: MutableState<String>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    localStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    sessionStore: UserSessionStore,
    userState: MutableState<ProfileUserState>,
    planStatus: MutableState<String>,
) {
    // Login is checked before the page switch, so a signed-out user lands on the login form and
    // never on an empty cloud page.
    val session = userSession.value?.takeIf { it.isLoggedIn }
    if (session == null) {
        cloudStatus.value = "请先登录后再管理云端文件。"
        authMode.openAuth(page, ProfileAuthMode.Login)
        return
    }
    page.value = ProfilePage.CloudFiles
    scope.launch {
        // Local projects are rebuilt and counted first. The cloud request starts only after that,
        // in the same coroutine.
        localProjects.value = withContext(Dispatchers.IO) { buildProjectUploads(buildCloudUploadPayloads) }
        localStatus.value = "本地项目 ${localProjects.value.size} 个"
        when (val result = withContext(Dispatchers.IO) { fetchCloudProjects(apiClient, session) }) {
            // A filled list keeps the status of the action that led here (upload, sync).
            is ApiResult.Success -> {
                cloudProjects.value = result.value
                if (result.value.isEmpty()) cloudStatus.value = "云端暂无项目。"
            }
            is ApiResult.Failure -> if (result.isUnauthorized()) {
                logout(sessionStore, userSession, userState, cloudProjects, cloudStatus)
                authMode.openAuth(page, ProfileAuthMode.Login)
            } else {
                // An ordinary failure keeps the previous cloud list and only replaces the status
                // text.
                cloudStatus.value = result.message
            }
        }
    }
}

/** Opens the local file page from the profile settings and loads its lists. */
internal fun openLocalFileManager(
    scope: CoroutineScope,
    localFilesOpenedExternally: MutableState<Boolean>,
    page: MutableState<ProfilePage>,
    localStatus: MutableState<String>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    exportFiles: () -> List<ExportedResultFile>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    localExports: MutableState<List<ExportedResultFile>>,
) {
    localFilesOpenedExternally.value = false
    page.value = ProfilePage.LocalFiles
    loadLocalFiles(scope, localStatus, buildCloudUploadPayloads, exportFiles, localProjects, localExports)
}

/**
 * Shows a reading message, then loads projects and then exports on Dispatchers.IO, one after the
 * other. Once both are in, it writes one status line with the two counts.
 */
internal fun loadLocalFiles(
    scope: CoroutineScope,
    localStatus: MutableState<String>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    exportFiles: () -> List<ExportedResultFile>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    localExports: MutableState<List<ExportedResultFile>>,
) {
    localStatus.value = "正在读取本地文件..."
    scope.launch {
        localProjects.value = withContext(Dispatchers.IO) { buildLocalUploads(buildCloudUploadPayloads) }
        localExports.value = withContext(Dispatchers.IO) { loadLocalExports(exportFiles) }
        localStatus.value = "本地项目 ${localProjects.value.size} 个，导出成果 ${localExports.value.size} 个"
    }
}

/**
 * A session without a user id (an older login) gets it from the server, and the completed session
 * is stored; null means no usable login.
 */
internal suspend fun UserSession?.resolveSessionUserId(
    apiClient: AdjustApiClient,
    sessionStore: UserSessionStore,
): UserSession? {
    // A null or logged-out session gives null before any request is made.
    val session = this?.takeIf { it.isLoggedIn } ?: return null
    // Any positive id counts as resolved and is returned without a request or a save.
    if (session.userId > 0) return session
    val user = withContext(Dispatchers.IO) { fetchCurrentUser(apiClient, session) }
    // A failed request, or a returned id of zero or less, also gives null, and nothing is saved.
    if (user !is ApiResult.Success || user.value.id <= 0) return null
    val resolved = session.copy(userId = user.value.id)
    // The completed session is written to the store on Dispatchers.IO and returned. The caller's
    // state holders are left to the caller.
    withContext(Dispatchers.IO) { saveUpdatedSession(sessionStore, resolved) }
    return resolved
}

/** "2025-07-01T08:00:00" gives "2025-07-01"; a blank or short value gives null. */
internal fun dateOnlyOrNull(value: String?): String? =
    value?.trim()?.takeIf { it.length >= 10 }?.substring(0, 10)

/** The first day after the billing month ("2025-06" gives "2025-07-01"); the current month when unknown. */
internal fun nextResetDateText(periodMonth: String): String {
    // Only the first seven characters are parsed, so a full date still reads as its month. Any
    // parse failure falls back to the current month, and December rolls over to the first of
    // January of the next year.
    val month = runCatching { YearMonth.parse(periodMonth.trim().take(7)) }.getOrElse { YearMonth.from(LocalDate.now()) }
    return month.plusMonths(1).atDay(1).toString()
}

/** Cloud entries are matched and saved under their file name, or their display name as JSON. */
internal fun fileNameOrFallback(project: CloudProjectDto): String =
    project.fileName.ifBlank { "${displayName(project)}.json" }

/**
 * Falls through four sources in order: displayName, name, the file name without ".json", and
 * finally a label built from idText. A value made only of spaces also counts as missing at each
 * step.
 */
internal fun displayName(project: CloudProjectDto): String =
    project.displayName
        .ifBlank { project.name }
        .ifBlank { project.fileName.removeSuffix(".json") }
        .ifBlank { "云端项目 ${project.idText}" }

/** Null when the payload's JSON is not a project. */
internal fun decodeProject(local: CloudUploadPayload): RawProjectFile? =
    runCatching { ProjectJsonCodec.decode(local.projectJson) }.getOrNull()
