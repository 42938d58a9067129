/*
 * Runs the profile tab from one composable. It holds all session, page, file-list, billing and
 * form state, and renders either the main list or one secondary page chosen by the page state.
 * User actions go through local helpers that bind this state to top-level routines for login,
 * cloud refresh, upload, sync, local file loading and payments. Cloud work is gated by
 * withSession, so a missing login sends the user to the login form instead. Two integer signals
 * from outside open the cloud or local file pages, and page changes are reported upward so the
 * host can hide its bottom bar. The composer-taking functions at the end let callers that hold a
 * Composer render the pages.
 */
package cn.torrotec.app.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.data.billing.AdjustBillingManager
import cn.torrotec.app.data.billing.BillingPlanProduct
import cn.torrotec.app.data.file.ExportedResultFile
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.launch

/**
 * The "我的" tab: account, plan, local and cloud files, feedback and about, one page at a time.
 * The two signals grow each time 录入 or 首页 asks for the local or cloud file page.
 */
@Composable
internal fun ProfileScreen(
    onOpenCloudProject: (String, RawProjectFile) -> Unit,
    onOpenLocalProject: (String, RawProjectFile) -> Unit,
    onPersistCloudProject: (String, RawProjectFile) -> Unit,
    currentCloudUpload: CloudUploadPayload?,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    exportFiles: () -> List<ExportedResultFile>,
    onDeleteExport: (ExportedResultFile) -> Unit,
    onRenameExport: (ExportedResultFile, String) -> Unit,
    uriFor: (ExportedResultFile) -> Uri,
    onImportProject: () -> Unit,
    onOpenParameters: () -> Unit,
    onSecondaryPageChange: (Boolean) -> Unit,
    onBackToInput: () -> Unit,
    openCloudFilesSignal: Int,
    openLocalFilesSignal: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // apiClient is remembered without a key, so one client serves the screen for as long as it
    // stays in composition.
    val apiClient = remember { AdjustApiClient() }
    // The session store is rebuilt only when the context changes.
    val sessionStore = remember(context) { UserSessionStore(context) }
    // The saved session is read only at first composition. After that, userSession changes only by
    // assignment; later changes to the store are not re-read here.
    val userSession = remember { mutableStateOf(sessionStore.load()) }
    // userState starts as a view of the loaded session. Helpers below such as saveUserSession
    // receive both holders, while the UI reads userState.
    val userState = remember { mutableStateOf(ProfileUserState.fromSession(userSession.value)) }
    // page selects the single page that is shown; everything below branches on it.
    val page = remember { mutableStateOf(ProfilePage.Main) }
    val authMode = remember { mutableStateOf(ProfileAuthMode.Login) }
    val showSettingsMenu = remember { mutableStateOf(false) }
    val cloudProjects = remember { mutableStateOf<List<CloudProjectDto>>(emptyList()) }
    val cloudStatus = remember { mutableStateOf("") }
    val localProjects = remember { mutableStateOf<List<CloudUploadPayload>>(emptyList()) }
    val localExports = remember { mutableStateOf<List<ExportedResultFile>>(emptyList()) }
    val localStatus = remember { mutableStateOf("") }
    // This flag records that the local page was opened by openLocalFilesSignal, so that back from
    // that page can also call onBackToInput.
    val localFilesOpenedExternally = remember { mutableStateOf(false) }
    // A non-null pendingSyncPlan shows the sync confirmation. conflictResolution stays null until
    // the user picks one, and LocalOverCloud is shown in its place.
    val pendingSyncPlan = remember { mutableStateOf<CloudSyncPlan?>(null) }
    val conflictResolution = remember { mutableStateOf<CloudConflictResolution?>(null) }
    val planStatus = remember { mutableStateOf("") }
    val planProducts = remember { mutableStateOf<List<BillingPlanProduct>>(emptyList()) }
    // The billing manager is built once per context and reports text through planStatus.
    // onSessionUpdated passes the new session, the store and both holders to saveUserSession on
    // the screen's scope.
    val billingManager = remember(context) {
        AdjustBillingManager(
            context,
            apiClient,
            context.packageName,
            scope,
            onStatus = { planStatus.value = it },
            onSessionUpdated = { session -> scope.launch { saveUserSession(session, sessionStore, userSession, userState) } },
        )
    }
    // Fields of the account forms live here, so switching pages keeps what was typed.
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val resetCode = remember { mutableStateOf("") }
    val resetPassword = remember { mutableStateOf("") }
    val resetConfirmPassword = remember { mutableStateOf("") }
    val resetCodeSent = remember { mutableStateOf(false) }
    val authStatus = remember { mutableStateOf("登录前会先检查服务器状态。") }
    val feedbackContent = remember { mutableStateOf("") }
    val feedbackStatus = remember { mutableStateOf("") }

    // Both local helpers only bind this screen's state to the top-level routines, so effects and
    // callbacks can trigger a reload without repeating the long argument lists.
    fun refreshCloud() = refreshCloudProjects(scope, userSession, authMode, page, cloudStatus, buildCloudUploadPayloads, localProjects, localStatus, apiClient, cloudProjects, sessionStore, userState, planStatus)
    fun reloadLocalFiles() = loadLocalFiles(scope, localStatus, buildCloudUploadPayloads, exportFiles, localProjects, localExports)

    // Keyed on the manager: the effect's result comes from BillingManagerDisposable. Its dispose
    // runs when the screen leaves composition or when a new manager replaces this one.
    DisposableEffect(billingManager) { BillingManagerDisposable(billingManager) }
    // Secondary pages hide the bottom bar; leaving the screen shows it again.
    DisposableEffect(page.value) {
        // Runs on every page change: any page other than Main reports true, and Main reports
        // false.
        onSecondaryPageChange(page.value != ProfilePage.Main)
        SecondaryPageDisposable(onSecondaryPageChange)
    }
    // Keyed on the counter, so each new value reruns the effect, and the initial 0 does nothing. A
    // value already above 0 at first composition, such as 2, triggers one refresh right away.
    LaunchedEffect(openCloudFilesSignal) {
        if (openCloudFilesSignal > 0) {
            refreshCloud()
        }
    }
    // Same counter scheme as the cloud signal: only values above 0 act, and each change runs
    // openLocalFileManager once.
    LaunchedEffect(openLocalFilesSignal) {
        if (openLocalFilesSignal > 0) {
            // The flag is set to true only after this call returns, so it ends true for every
            // signal-driven open, whatever the helper does with it.
            openLocalFileManager(scope, localFilesOpenedExternally, page, localStatus, buildCloudUploadPayloads, exportFiles, localProjects, localExports)
            // Back from a page opened by 录入 returns there.
            localFilesOpenedExternally.value = true
        }
    }

    // This is the plain back used by every secondary page except local files; it only returns to
    // the main page.
    val onBack: () -> Unit = { page.value = ProfilePage.Main }
    // Cloud actions need a login; without one the login form opens.
    fun withSession(action: suspend (UserSession) -> Unit) {
        // A stored session that is not logged in counts as no session.
        val session = userSession.value?.takeIf { it.isLoggedIn }
        if (session == null) {
            authMode.openAuth(page, ProfileAuthMode.Login)
        } else {
            // The action runs on the screen's coroutine scope, which Compose cancels when the
            // screen leaves composition, so unfinished cloud work stops with it.
            scope.launch { action(session) }
        }
    }

    // Re-upload goes through withSession, so without a login it opens the login form instead of
    // uploading.
    fun uploadAgain(upload: CloudUploadPayload) = withSession { session ->
        uploadCloudProjectAgain(upload, cloudStatus, apiClient, session, scope, userSession, authMode, page, buildCloudUploadPayloads, localProjects, localStatus, cloudProjects, sessionStore, userState, planStatus)
    }

    // A secondary page replaces the main list completely; the return at the end of this branch
    // keeps the main list from being composed as well.
    if (page.value != ProfilePage.Main) {
        when (page.value) {
            // The reset and register flags are read from authMode on each composition, so when the
            // form switches modes this page redraws in the new mode.
            ProfilePage.Auth -> ProfilePageList(modifier) {
                item { SecondaryPageHeader("账号", onBack) }
                item {
                    // AuthSectionItem returns item content that is invoked with this item scope.
                    // Field values come from the screen-level holders, and each network action is
                    // launched on the screen scope with an update callback for its status text.
                    AuthSectionItem(
                        isResetMode = authMode.value == ProfileAuthMode.ForgotPassword,
                        onSendResetCode = { address, update -> scope.launch { requestResetCode(address, update, apiClient) } },
                        passwordVisualTransformation = remember { PasswordVisualTransformation() },
                        passwordKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        onResetPassword = { address, code, newPassword, update ->
                            scope.launch { submitPasswordReset(address, code, newPassword, update, apiClient) }
                        },
                        authModeState = authMode,
                        isRegisterMode = authMode.value == ProfileAuthMode.Register,
                        onRegister = { name, address, phoneNumber, secret, confirm, update ->
                            scope.launch {
                                // Registration and login receive the store, both session holders
                                // and page along with the form input.
                                registerAction(address, update, apiClient, name, phoneNumber, secret, confirm, sessionStore, userSession, userState, page)
                            }
                        },
                        onLogin = { account, secret, update ->
                            scope.launch { loginAction(update, apiClient, account, secret, sessionStore, userSession, userState, page) }
                        },
                        emailState = email,
                        resetCodeSentState = resetCodeSent,
                        statusState = authStatus,
                        resetCodeState = resetCode,
                        resetPasswordState = resetPassword,
                        resetConfirmPasswordState = resetConfirmPassword,
                        usernameState = username,
                        phoneState = phone,
                        passwordState = password,
                        confirmPasswordState = confirmPassword,
                    )(this)
                }
            }

            ProfilePage.AccountSettings -> {
                // Seeded from the session each time the page opens.
                val accountName = remember { mutableStateOf(userState.value.displayName) }
                val accountEmail = remember { mutableStateOf(userState.value.email) }
                val accountPhone = remember { mutableStateOf(userState.value.phone) }
                val accountStatus = remember { mutableStateOf("") }
                ProfilePageList(modifier) {
                    // Seeding with remember inside this branch means the values are taken when the
                    // page enters composition. Edits to userState while the page stays open do not
                    // overwrite what is being typed.
                    item(content = accountSettingsHeaderItem(onBack))
                    item {
                        ADSectionCard(title = "个人信息") {
                            accountSettingsFormContent(
                                accountName,
                                accountEmail,
                                accountPhone,
                                { name, address, phoneNumber, update ->
                                    scope.launch {
                                        // The session passed is the one current when save is
                                        // tapped; the holders and store go along with it.
                                        apiClient.saveProfileChanges(userSession.value, userSession, userState, sessionStore, name, address, phoneNumber, update)
                                    }
                                },
                                accountStatus,
                            )(this)
                            // The profile form's status line appears only while accountStatus is
                            // non-blank.
                            if (accountStatus.value.isNotBlank()) {
                                Text(accountStatus.value, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    item {
                        ChangePasswordForm { oldPassword, newPassword, update ->
                            scope.launch {
                                // Password change uses the session current at tap time, and the
                                // form's update callback carries the result text back to the form.
                                apiClient.changeProfilePassword(userSession.value, userSession, userState, sessionStore, oldPassword, newPassword, update)
                            }
                        }
                    }
                }
            }

            // The content object is cast to a composable function and invoked in place; the three
            // trailing zeros fill its remaining integer arguments.
            ProfilePage.LocalFiles -> (LocalFilesPageContent(
                localProjects.value,
                localExports.value,
                localStatus.value,
                onImportProject,
                {
                    // Back always returns to Main. Only when the signal opened the page is the
                    // flag cleared, and that happens before onBackToInput runs, so a later normal
                    // visit goes back only to Main.
                    page.value = ProfilePage.Main
                    if (localFilesOpenedExternally.value) {
                        localFilesOpenedExternally.value = false
                        onBackToInput()
                    }
                },
                ::reloadLocalFiles,
                { payload ->
                    val project = decodeProject(payload)
                    // A null result means the payload could not be read. The page then shows a
                    // status line naming the file and opens nothing.
                    if (project == null) {
                        localStatus.value = "无法读取项目：${payload.fileName}"
                    } else {
                        onOpenLocalProject(payload.fileName, project)
                    }
                },
                { file ->
                    runCatching {
                        // The stream URI comes from uriFor, and the read-grant flag lets the
                        // receiving app open it. The chooser title names the file.
                        val send = Intent(Intent.ACTION_SEND)
                            .setType(file.mimeType)
                            .putExtra(Intent.EXTRA_STREAM, uriFor(file))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Any exception thrown while building or starting the share is caught by
                        // runCatching and shown in localStatus with its message.
                        context.startActivity(Intent.createChooser(send, "分享 ${file.name}"))
                    }.onFailure { localStatus.value = "分享失败：${it.message}" }
                },
                { file ->
                    onDeleteExport(file)
                    // The lists are reloaded after a delete or rename, so the page shows the files
                    // as they now are.
                    reloadLocalFiles()
                },
                { file, name ->
                    onRenameExport(file, name)
                    reloadLocalFiles()
                },
                modifier,
                0,
                0,
                0,
            ) as @Composable () -> Unit)()

            // Uses the same invocation pattern as the local page. The content gets the cloud and
            // local lists together, so it can show both tabs with their counts.
            ProfilePage.CloudFiles -> (CloudFilesPageContent(
                cloudProjects.value,
                localProjects.value,
                cloudStatus.value,
                currentCloudUpload,
                {
                    // currentCloudUpload is copied to a local value so the null check covers the
                    // value that is uploaded. With nothing to upload, only a status line appears.
                    val upload = currentCloudUpload
                    if (upload == null) {
                        cloudStatus.value = "当前没有可上传的项目。"
                    } else {
                        uploadAgain(upload)
                    }
                },
                { withSession { session -> pullAndPersistCloudProjects(cloudStatus, apiClient, session, cloudProjects, onPersistCloudProject) } },
                onBack,
                { project -> withSession { session -> openCloudProject(project, onOpenCloudProject, cloudStatus, apiClient, page, session) } },
                {
                    // runCloudSync receives the pending-plan and resolution holders; the
                    // confirmation dialog appears whenever pendingSyncPlan becomes non-null.
                    withSession { session ->
                        runCloudSync(cloudStatus, buildCloudUploadPayloads, apiClient, session, cloudProjects, localProjects, conflictResolution, pendingSyncPlan)
                    }
                },
                ::refreshCloud,
                ::uploadAgain,
                pendingSyncPlan.value,
                conflictResolution.value ?: CloudConflictResolution.LocalOverCloud,
                { conflictResolution.value = it },
                { pendingSyncPlan.value = null },
                { plan, resolution ->
                    pendingSyncPlan.value = null
                    // The plan is cleared before the login check, so the dialog closes even when
                    // withSession opens the login form. The sync then runs with the plan and
                    // resolution handed over by the dialog.
                    withSession { session ->
                        syncCloudProjects(plan, resolution, apiClient, session, scope, userSession, authMode, page, cloudStatus, localProjects, localStatus, cloudProjects, planStatus, sessionStore, userState, buildCloudUploadPayloads, onPersistCloudProject)
                    }
                },
                modifier,
                0,
                0,
                0,
            ) as @Composable () -> Unit)()

            ProfilePage.Billing -> {
                // The manual payment dialog is open while an option is chosen.
                val manualOption = remember { mutableStateOf<BillingPlanOption?>(null) }
                // The manual payment method starts as the string alipay until the user picks
                // another.
                val manualPayMethod = remember { mutableStateOf("alipay") }
                // manualOrder holds the order created by startManualPayment; confirm and status
                // refresh act only while it is set.
                val manualOrder = remember { mutableStateOf<ManualPaymentOrderDto?>(null) }
                // manualBusy is handed to each manual-payment helper along with planStatus.
                val manualBusy = remember { mutableStateOf(false) }
                // Purchases are launched, restored and verified with the current login.
                LaunchedEffect(userSession.value) { billingManager.setUserSession(userSession.value) }
                (BillingPageContent(
                    userState.value,
                    billingPlanOptions(planProducts.value),
                    planStatus.value,
                    manualOption.value,
                    manualPayMethod.value,
                    manualOrder.value,
                    manualBusy.value,
                    onBack,
                    { option -> billingManager.launchPurchase(context as Activity, option.playItem()) },
                    { method -> manualPayMethod.value = method },
                    { option ->
                        manualOrder.value = null
                        // Choosing an option drops any earlier order first, so the dialog never
                        // shows an order left from another option.
                        manualOption.value = option
                    },
                    {
                        // Nothing happens when no option is open; otherwise payment starts under
                        // the logged-in session.
                        manualOption.value?.let { option ->
                            withSession { session ->
                                apiClient.startManualPayment(session, option, manualPayMethod, manualOrder, manualBusy, planStatus)
                            }
                        }
                    },
                    {
                        // Confirmation needs both an existing order and a login.
                        manualOrder.value?.let { order ->
                            withSession { session -> confirmManualPayment(manualBusy, planStatus, apiClient, session, order) }
                        }
                    },
                    {
                        // The status refresh is launched directly, without the login check. It
                        // receives the session holders, store, cloud holders and page along with
                        // the order.
                        manualOrder.value?.let { order ->
                            scope.launch {
                                refreshManualPaymentStatus(
                                    manualBusy, planStatus, apiClient, order, scope, userSession, sessionStore, userState,
                                    cloudProjects, cloudStatus, authMode, page,
                                )
                            }
                        }
                    },
                    { manualOption.value = null },
                    { billingManager.restorePurchases() },
                    modifier,
                    0,
                    0,
                    0,
                ) as @Composable () -> Unit)()
            }

            // FeedbackSectionCard is called in the list builder itself rather than inside item.
            // Sending requires a login and passes the content and a completion callback to
            // submitFeedback.
            ProfilePage.Feedback -> ProfilePageList(modifier) {
                item { FeedbackPageHeader(onBack) }
                FeedbackSectionCard(
                    onSend = { content, onDone -> withSession { session -> submitFeedback(onDone, apiClient, content, session) } },
                    contentState = feedbackContent,
                    statusState = feedbackStatus,
                )
            }

            // The about page is just the header item and the static body.
            ProfilePage.About -> ProfilePageList(modifier) {
                item(content = aboutPageHeaderItem(onBack))
                item { AboutPageBody() }
            }

            // Main never reaches this when because of the check above; the branch only completes
            // the enum cases.
            ProfilePage.Main -> Unit
        }
        return
    }

    // The main page has three items: the header with its menu, the user card and the settings
    // card. Each is built from state holders and cast to lazy item content.
    ProfilePageList(modifier) {
        item(
            content = ProfileHeaderItem(sessionStore, showSettingsMenu, authMode, page, userSession, userState, cloudProjects, cloudStatus)
                as @Composable LazyItemScope.() -> Unit,
        )
        item(content = UserCardItem(userState, authMode, page) as @Composable LazyItemScope.() -> Unit)
        // SettingsCardItem receives the file, billing and session holders it needs to open each
        // page from the main list.
        item(
            content = SettingsCardItem(
                scope,
                buildCloudUploadPayloads,
                exportFiles,
                apiClient,
                sessionStore,
                onOpenParameters,
                billingManager,
                userState,
                localFilesOpenedExternally,
                page,
                localStatus,
                localProjects,
                localExports,
                userSession,
                authMode,
                cloudStatus,
                cloudProjects,
                planStatus,
                planProducts,
            ) as @Composable LazyItemScope.() -> Unit,
        )
    }
}

/**
 * The caller's modifier is applied first, then full size and the page background. content is the
 * list builder, so callers add items directly.
 */
@Composable
internal fun ProfilePageList(modifier: Modifier, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = modifier.fillMaxSize().background(ADColors.background),
        contentPadding = PaddingValues(horizontal = ADSpacing.page, vertical = ADSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.lg),
        content = content,
    )
}

/** The local file page: projects (open) and exports (share, rename, delete), searched by name. */
@Composable
private fun LocalFilesPage(
    projects: List<CloudUploadPayload>,
    exports: List<ExportedResultFile>,
    status: String,
    onImport: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenProject: (CloudUploadPayload) -> Unit,
    onShareExport: (ExportedResultFile) -> Unit,
    onDeleteExport: (ExportedResultFile) -> Unit,
    onRenameExport: (ExportedResultFile, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyword = remember { mutableStateOf("") }
    val selectedKind = remember { mutableStateOf(LocalFileKind.Projects) }
    val renameTarget = remember { mutableStateOf<ExportedResultFile?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<ExportedResultFile?>(null) }
    // The search text is trimmed and matched as a case-insensitive substring, so a keyword of "
    // net " matches Level_NET.adj. An empty search keeps every file, since every name contains the
    // empty string.
    val search = keyword.value.trim()
    val filteredProjects = projects.filter { it.fileName.contains(search, ignoreCase = true) }
    val filteredExports = exports.filter { it.name.contains(search, ignoreCase = true) }
    ProfilePageList(modifier) {
        item { LocalFilesPageHeader(onBack) }
        item { with(LocalFilesSearchItem(keyword)) { Content() } }
        item {
            ADSectionCard {
                // The section content receives the dialog target holders; the dialogs below appear
                // whenever those targets are non-null.
                LocalFilesSectionContent(
                    status, filteredProjects, filteredExports, onImport, selectedKind, keyword,
                    onOpenProject, onShareExport, renameTarget, renameText, deleteTarget, onRefresh,
                )
            }
        }
    }
    // Confirm clears the target before renaming, so the dialog closes at once. The new name is
    // trimmed, and a blank name cannot be confirmed.
    renameTarget.value?.let { file ->
        ExportRenameDialog(
            file,
            renameText,
            onConfirm = {
                renameTarget.value = null
                onRenameExport(file, renameText.value.trim())
            },
            onDismiss = { renameTarget.value = null },
        )
    }
    // Deletion follows the same order: the dialog is closed first, then onDeleteExport runs.
    deleteTarget.value?.let { file ->
        ExportDeleteDialog(
            file,
            onConfirm = {
                deleteTarget.value = null
                onDeleteExport(file)
            },
            onDismiss = { deleteTarget.value = null },
        )
    }
}

/** The cloud file page: cloud and local lists, upload, pull, and the two-way sync with its confirmation. */
@Composable
private fun CloudFilesPage(
    remoteProjects: List<CloudProjectDto>,
    localProjects: List<CloudUploadPayload>,
    status: String,
    currentProjectUpload: CloudUploadPayload?,
    onUploadCurrent: () -> Unit,
    onPullAll: () -> Unit,
    onBack: () -> Unit,
    onOpenProject: (CloudProjectDto) -> Unit,
    onSync: () -> Unit,
    onRefresh: () -> Unit,
    onUploadLocalProject: (CloudUploadPayload) -> Unit,
    pendingSyncPlan: CloudSyncPlan?,
    conflictResolution: CloudConflictResolution,
    onConflictResolutionChange: (CloudConflictResolution) -> Unit,
    onDismissSyncPlan: () -> Unit,
    onConfirmSync: (CloudSyncPlan, CloudConflictResolution) -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyword = remember { mutableStateOf("") }
    val selectedTab = remember { mutableStateOf(CloudFileTab.Remote) }
    val search = keyword.value.trim()
    // Cloud entries match on either the display name or the file name, so either form finds the
    // project.
    val filteredRemote = remoteProjects.filter {
        displayName(it).contains(search, ignoreCase = true) || fileNameOrFallback(it).contains(search, ignoreCase = true)
    }
    val filteredLocal = localProjects.filter { it.fileName.contains(search, ignoreCase = true) }
    ProfilePageList(modifier) {
        item { CloudFilesHeaderItem(onBack)(this) }
        item { CloudFilesSearchItem(keyword)(this) }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                // Upload is disabled when there is no current project; pull is always enabled.
                ADCapsuleButton("上传当前项目", ADIcons.uploadFile, enabled = currentProjectUpload != null, onClick = onUploadCurrent)
                ADCapsuleButton("全部拉取到本机", ADIcons.cloudDownload, onClick = onPullAll)
            }
        }
        item {
            CloudFilesSectionItem(
                filteredRemote, filteredLocal, status, search, onRefresh, onSync, selectedTab,
                currentProjectUpload, onOpenProject, onUploadLocalProject,
            )(this)
        }
    }
    // onConfirm passes the plan together with the resolution given to this composition.
    pendingSyncPlan?.let { plan ->
        CloudSyncConfirmDialog(
            plan,
            conflictResolution,
            onConflictResolutionChange,
            onConfirm = { onConfirmSync(plan, conflictResolution) },
            onDismiss = onDismissSyncPlan,
        )
    }
}

// The page content classes run these calls with an explicit composer.

@Suppress("UNCHECKED_CAST")
internal fun localFilesPageWithComposer(
    projects: List<CloudUploadPayload>,
    exports: List<ExportedResultFile>,
    status: String,
    onImport: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenProject: (CloudUploadPayload) -> Unit,
    onShareExport: (ExportedResultFile) -> Unit,
    onDeleteExport: (ExportedResultFile) -> Unit,
    onRenameExport: (ExportedResultFile, String) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = (@Composable {
    // Wraps LocalFilesPage in a composable lambda that is invoked with the given composer and
    // changedFlags.
    LocalFilesPage(projects, exports, status, onImport, onBack, onRefresh, onOpenProject, onShareExport, onDeleteExport, onRenameExport, modifier)
} as (Composer, Int) -> Unit)(composer, changedFlags)

/**
 * Does the same for CloudFilesPage, passing every argument through in declaration order.
 */
@Suppress("UNCHECKED_CAST")
internal fun cloudFilesPageWithComposer(
    remoteProjects: List<CloudProjectDto>,
    localProjects: List<CloudUploadPayload>,
    status: String,
    currentProjectUpload: CloudUploadPayload?,
    onUploadCurrent: () -> Unit,
    onPullAll: () -> Unit,
    onBack: () -> Unit,
    onOpenProject: (CloudProjectDto) -> Unit,
    onSync: () -> Unit,
    onRefresh: () -> Unit,
    onUploadLocalProject: (CloudUploadPayload) -> Unit,
    pendingSyncPlan: CloudSyncPlan?,
    conflictResolution: CloudConflictResolution,
    onConflictResolutionChange: (CloudConflictResolution) -> Unit,
    onDismissSyncPlan: () -> Unit,
    onConfirmSync: (CloudSyncPlan, CloudConflictResolution) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = (@Composable {
    CloudFilesPage(
        remoteProjects, localProjects, status, currentProjectUpload, onUploadCurrent, onPullAll, onBack, onOpenProject,
        onSync, onRefresh, onUploadLocalProject, pendingSyncPlan, conflictResolution, onConflictResolutionChange,
        onDismissSyncPlan, onConfirmSync, modifier,
    )
} as (Composer, Int) -> Unit)(composer, changedFlags)

/**
 * Does the same for ProfileScreen; the signal values and callbacks pass through unchanged.
 */
@Suppress("UNCHECKED_CAST")
internal fun profileScreenWithComposer(
    onOpenCloudProject: (String, RawProjectFile) -> Unit,
    onOpenLocalProject: (String, RawProjectFile) -> Unit,
    onPersistCloudProject: (String, RawProjectFile) -> Unit,
    currentCloudUpload: CloudUploadPayload?,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    exportFiles: () -> List<ExportedResultFile>,
    onDeleteExport: (ExportedResultFile) -> Unit,
    onRenameExport: (ExportedResultFile, String) -> Unit,
    uriFor: (ExportedResultFile) -> Uri,
    onImportProject: () -> Unit,
    onOpenParameters: () -> Unit,
    onSecondaryPageChange: (Boolean) -> Unit,
    onBackToInput: () -> Unit,
    openCloudFilesSignal: Int,
    openLocalFilesSignal: Int,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = (@Composable {
    ProfileScreen(
        onOpenCloudProject, onOpenLocalProject, onPersistCloudProject, currentCloudUpload, buildCloudUploadPayloads,
        exportFiles, onDeleteExport, onRenameExport, uriFor, onImportProject, onOpenParameters, onSecondaryPageChange,
        onBackToInput, openCloudFilesSignal, openLocalFilesSignal, modifier,
    )
} as (Composer, Int) -> Unit)(composer, changedFlags)
