/*
 * Hosts the app's root screen: it keeps the open project, its baseline, scheme, result, login
 * session, cloud list and navigation flags as Compose state, and hands that state to the five
 * destination screens and to action objects. Every path that opens, creates or imports a project
 * goes through runOrConfirmReplacement. That call gets a setter for pendingProjectReplacement, and
 * a non-null value shows the save-before-switch dialog. A successful save through saveLauncher
 * resets the baseline, then runs the pending replacement once and clears it. The top-level
 * functions below change the same MutableState holders directly, so a change made outside
 * composition still recomposes AdjustApp.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.ExportFileStore
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.file.isSampleProjectRecord
import cn.torrotec.app.data.file.sampleProjectRecentUri
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.data.sample.SampleProjectRepository
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.ui.compute.ComputeScreen
import cn.torrotec.app.ui.home.HomeScreen
import cn.torrotec.app.ui.input.InputScreen
import cn.torrotec.app.ui.instrument.InstrumentConnectionDialog
import cn.torrotec.app.ui.parameters.ParameterScreen
import cn.torrotec.app.ui.profile.ProfileScreen
import cn.torrotec.app.ui.results.ResultsScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * Root composable. The action objects built below get the MutableState holders, not their current
 * values, so they read and write the latest state whenever they are invoked.
 */
@Composable
fun AdjustApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { LocalAdjustmentEngine() }
    // Keyed on context, so the repository and the stores are rebuilt only when the context
    // changes, not on every recomposition.
    val repository = remember(context) { SampleProjectRepository(context, engine) }
    val recentStore = remember(context) { RecentProjectStore(context) }
    val cloudCacheStore = remember(context) { CloudProjectCacheStore(context) }
    val exportFileStore = remember(context) { ExportFileStore(context) }
    val userSessionStore = remember(context) { UserSessionStore(context) }
    val apiClient = remember { AdjustApiClient() }
    // Sample entries are loaded once for each repository instance and then reused by the Home
    // screen and by openRecentProject.
    val sampleEntries = remember(repository) { repository.loadEntries() }
    // The destination uses rememberSaveable and survives a configuration change, but the project,
    // baseline, scheme and result below use plain remember and are not saved with it.
    val selectedDestinationState = rememberSaveable { mutableStateOf(AppDestination.Home) }
    var selectedDestination by selectedDestinationState
    val activeProjectState = remember { mutableStateOf<ActiveProject?>(null) }
    var activeProject by activeProjectState
    // Holds the project content as it was when opened, created or last saved. Every open path and
    // each successful save set it, and runOrConfirmReplacement receives it next to the active
    // project.
    val activeBaselineState = remember { mutableStateOf<RawProjectFile?>(null) }
    var activeBaseline by activeBaselineState
    val activeSchemeState = remember { mutableStateOf(AdjustmentScheme()) }
    var activeScheme by activeSchemeState
    val activeResultState = remember { mutableStateOf<AdjustmentResult?>(null) }
    var activeResult by activeResultState
    // The session is read from the store once here. Only refreshHomeCloudProjects and the
    // calculation actions that get this holder can replace it afterwards.
    val userSessionState = remember { mutableStateOf(userSessionStore.load()) }
    val homeCloudProjectsState = remember { mutableStateOf<List<CloudProjectDto>>(emptyList()) }
    val homeCloudProjects by homeCloudProjectsState
    // Placeholder status shown on Home until a refresh replaces it with a loading, count, empty,
    // error or login message.
    val homeCloudStatusState = remember { mutableStateOf<String?>("登录后查看云端项目") }
    val homeCloudStatus by homeCloudStatusState
    // A deferred project switch. While it is non-null the save-before-switch dialog at the bottom
    // of AdjustApp is shown. It is cleared by cancel, by "不保存" after running it, or after a
    // successful save.
    val pendingProjectReplacementState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingProjectReplacement by pendingProjectReplacementState
    // Each open path replaces this list with the value returned by recentStore.remember, so the
    // screens always show what the store returned last.
    val recentProjectsState = remember { mutableStateOf(recentStore.load()) }
    var recentProjects by recentProjectsState
    // When true, the parameter screen takes over the whole content area and the bottom bar is
    // hidden.
    var showParameterScreen by rememberSaveable { mutableStateOf(false) }
    val showInstrumentConnectorState = rememberSaveable { mutableStateOf(false) }
    var showInstrumentConnector by showInstrumentConnectorState
    // The title also selects the mode: ParameterScreen gets true only when the title is exactly
    // "计算参数", which is the value the Compute and Profile callers set.
    var parameterScreenTitle by rememberSaveable { mutableStateOf("计算参数") }
    var hideBottomNavigation by rememberSaveable { mutableStateOf(false) }
    // Counters, not flags. Each request adds one (0 becomes 1, then 2), so ProfileScreen sees a
    // new value even when Profile is already selected and the same file manager is asked for
    // twice.
    val openCloudFilesSignalState = rememberSaveable { mutableStateOf(0) }
    val openCloudFilesSignal by openCloudFilesSignalState
    val openLocalFilesSignalState = rememberSaveable { mutableStateOf(0) }
    val openLocalFilesSignal by openLocalFilesSignalState

    val openLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // A cancelled picker returns a null uri and is ignored. Otherwise a handler is
                // built from the current state holders and given the uri.
                OpenedDocumentHandler(context, activeProjectState, activeBaselineState, pendingProjectReplacementState, recentStore, activeSchemeState, activeResultState, recentProjectsState, selectedDestinationState).invoke(uri)
            }
        },
    )
    
    // Writes the active project, scheme and result as UTF-8 JSON to the document the user created.
    // If no project is open or the picker was cancelled, nothing happens and any pending switch is
    // left in place.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            val currentProject = activeProject?.project
            if (currentProject != null && uri != null) {
                runCatching {
                    // openOutputStream may return null. error() then throws inside runCatching, so
                    // that case shows the same failure toast as a write error.
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        val exportData = ProjectJsonCodec.encode(currentProject, activeScheme, activeResult)
                        output.write(exportData.toByteArray(Charsets.UTF_8))
                    } ?: error("无法打开目标文件")
                }.onSuccess {
                    // The saved content becomes the new baseline before the pending switch runs.
                    // The switch therefore starts from a saved project, and it is cleared so it
                    // cannot run a second time.
                    activeBaseline = currentProject
                    Toast.makeText(context, "项目已保存", Toast.LENGTH_SHORT).show()
                    pendingProjectReplacement?.invoke()
                    pendingProjectReplacement = null
                }.onFailure { error ->
                    Toast.makeText(context, "保存失败：${error.message}", Toast.LENGTH_LONG).show()
                }
            }
        },
    )

    // These actions are rebuilt on each recomposition. They read state through the holders when
    // invoked, so a stale instance does not act on old values.
    val saveCurrentProject = SaveCurrentProjectAction(saveLauncher, activeProjectState)
    val updateActiveProject = UpdateActiveProjectAction(activeProjectState, activeResultState)
    val updateActiveScheme = UpdateSchemeAction(activeSchemeState, activeResultState)
    val startNewProject = CreateNewProjectAction(activeProjectState, activeBaselineState, pendingProjectReplacementState, context, activeSchemeState, activeResultState, selectedDestinationState)
    val openProjectFile = OpenImportPickerAction(openLauncher)
    val openInstrumentConnector = OpenInstrumentConnectorAction(showInstrumentConnectorState)
    val openCloudFiles = OpenCloudFileManagerAction(selectedDestinationState, openCloudFilesSignalState)
    val openLocalFiles = OpenLocalFileManagerAction(selectedDestinationState, openLocalFilesSignalState)
    val refreshHomeCloudProjects = RefreshHomeCloudProjectsAction(userSessionStore, scope, userSessionState, homeCloudProjectsState, homeCloudStatusState, apiClient)
    val openSample = SampleProjectOpener(activeProjectState, activeBaselineState, pendingProjectReplacementState, recentStore, activeSchemeState, activeResultState, recentProjectsState, selectedDestinationState)
    val openRecentProject = RecentProjectOpener(sampleEntries, activeProjectState, activeBaselineState, pendingProjectReplacementState, recentStore, activeSchemeState, activeResultState, recentProjectsState, selectedDestinationState, context)
    // Checks login and quota before running the engine and writes the new result through
    // activeResultState. It returns false when the calculation did not complete.
    val guardedComputation = GuardedComputationHandler(context, userSessionStore, engine, userSessionState, selectedDestinationState, apiClient, activeSchemeState, activeResultState)

    // Reads activeScheme when it runs, not when it was scheduled, and passes the login and quota
    // check first. Only a successful calculation moves to Results.
    suspend fun calculate(project: RawProjectFile): Boolean =
        runCatching { guardedComputation(project) }
            .onSuccess { completed ->
                if (completed) selectedDestination = AppDestination.Results
            }
            .onFailure { error ->
                // Leaving the screen cancels the run; that is not a calculation error.
                if (error is CancellationException) throw error
                // Any other failure is shown as a toast, and calculate returns false through
                // getOrDefault, so the destination stays where it is.
                Toast.makeText(context, error.message.orEmpty(), Toast.LENGTH_LONG).show()
            }
            .getOrDefault(false)

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = ADColors.background,
        bottomBar = {
            if (!showParameterScreen && !hideBottomNavigation) {
                // Selecting a tab only changes the destination. It does not touch the open project
                // or pending switch.
                ADBottomNavigationBar(
                    destination = selectedDestination,
                    onDestinationSelected = { selectedDestination = it },
                )
            }
        },
    ) { innerPadding ->
        if (showParameterScreen) {
            // Project edits made here go through an action that also gets the result holder, and
            // scheme edits go through updateActiveScheme. The back callback only clears
            // showParameterScreen.
            ParameterScreen(
                activeProject?.project,
                activeScheme,
                UpdateProjectFromParametersAction(activeProjectState, activeResultState),
                updateActiveScheme,
                { showParameterScreen = false },
                parameterScreenTitle,
                parameterScreenTitle == "计算参数",
                Modifier.padding(innerPadding),
            )
            // Returning from the content lambda skips the destination content while the parameter
            // screen is shown.
            return@Scaffold
        }
        when (selectedDestination) {
            AppDestination.Home -> HomeScreen(
                sampleEntries,
                recentProjects,
                activeProject?.fileName,
                activeProject?.project?.projectName,
                homeCloudProjects,
                homeCloudStatus,
                startNewProject,
                openProjectFile,
                openInstrumentConnector,
                openCloudFiles,
                refreshHomeCloudProjects,
                openSample,
                openRecentProject,
                Modifier.padding(innerPadding),
            )

            // Opening project settings from Input sets the title to "项目参数设置", so ParameterScreen
            // gets false for the comparison with "计算参数".
            AppDestination.Input -> InputScreen(
                activeProject?.project,
                activeResult,
                { parameterScreenTitle = "项目参数设置"; showParameterScreen = true },
                startNewProject,
                openLocalFiles,
                openProjectFile,
                openInstrumentConnector,
                saveCurrentProject,
                updateActiveProject,
                Modifier.padding(innerPadding),
            )

            // The disable-gross-observation and restore actions get the same engine, session, api
            // client and scheme holders as the guarded calculation, and also the scope and
            // destination.
            AppDestination.Compute -> ComputeScreen(
                activeProject?.project,
                activeResult,
                activeScheme,
                { project -> calculate(project) },
                DisableGrossObservationAction(context, scope, activeProjectState, activeResultState, selectedDestinationState, userSessionStore, engine, userSessionState, apiClient, activeSchemeState),
                RestoreObservationsAction(scope, activeProjectState, activeResultState, selectedDestinationState, context, userSessionStore, engine, userSessionState, apiClient, activeSchemeState),
                { parameterScreenTitle = "计算参数"; showParameterScreen = true },
                Modifier.padding(innerPadding),
            )

            AppDestination.Results -> {
                ResultsScreen(
                    activeResult,
                    Modifier.padding(innerPadding),
                )
            }

            AppDestination.Profile -> {
                // Sample projects offer no upload payload. A blank file name falls back to the
                // project name, for example "" with project "Net1" gives "Net1".
                val currentCloudUpload = activeProject?.takeUnless { it.isSample }?.let { active ->
                    cloudUploadPayload(
                        fileName = active.fileName.ifBlank { active.project.projectName },
                        project = active.project,
                        scheme = activeScheme,
                        result = activeResult,
                    )
                }

                ProfileScreen(
                    { fileName, project ->
                        runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
                            // Opening a cloud project first saves it to the cloud cache and
                            // records the cached copy in the recent list, then makes it the
                            // active, non-sample project and moves to Input.
                            recentProjects = recentStore.remember(cloudCacheStore.save(fileName, project))
                            val opened = ActiveProject(fileName, project, false)
                            setActiveProject(opened, { activeProject = it }, { activeScheme = it }, { activeResult = it })
                            activeBaseline = opened.project
                            selectedDestination = AppDestination.Input
                            Toast.makeText(context, "已打开 $fileName", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { fileName, project ->
                        runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
                            // This open path cleans the name with safeJsonFileName and does not
                            // cache the project or add it to the recent list.
                            val opened = ActiveProject(safeJsonFileName(fileName), project, false)
                            setActiveProject(opened, { activeProject = it }, { activeScheme = it }, { activeResult = it })
                            activeBaseline = opened.project
                            selectedDestination = AppDestination.Input
                            Toast.makeText(context, "已打开 $fileName", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { fileName, project ->
                        recentProjects = recentStore.remember(cloudCacheStore.save(fileName, project))
                    },
                    currentCloudUpload,
                    {
                        // The payload for the current project here is built without the result,
                        // unlike currentCloudUpload above.
                        val current = activeProject?.takeUnless { it.isSample }?.let { active ->
                            cloudUploadPayload(
                                fileName = active.fileName.ifBlank { active.project.projectName },
                                project = active.project,
                                scheme = activeScheme,
                            )
                        }
                        // Each recent record is read again from its uri, and any record that can
                        // no longer be read is dropped through getOrNull. The scheme comes from
                        // the stored project itself, not from activeScheme.
                        val recentPayloads = recentProjects.mapNotNull { record ->
                            runCatching {
                                /**
                                 * This read runs synchronously inside the callback, once for each
                                 * recent record.
                                 */
                                val opened = readProjectFromUri(context, record.androidUri)
                                cloudUploadPayload(
                                    fileName = opened.fileName.ifBlank { record.fileName },
                                    project = opened.project,
                                    scheme = opened.project.calculationScheme(),
                                )
                            }.getOrNull()
                        }
                        // 当前项目在前，按文件名（忽略大小写）去重
                        (listOfNotNull(current) + recentPayloads).distinctBy { it.fileName.lowercase() }
                    },
                    { exportFileStore.list() },
                    { file ->
                        exportFileStore.delete(file)
                        // The toast is shown after delete returns, whatever delete did.
                        Toast.makeText(context, "已删除 ${file.name}", Toast.LENGTH_SHORT).show()
                    },
                    { file, name ->
                        runCatching { exportFileStore.rename(file, name) }
                            .onFailure { error ->
                                Toast.makeText(context, "重命名失败：${error.message}", Toast.LENGTH_LONG).show()
                            }
                    },
                    { file -> exportFileStore.uriFor(file) },
                    openProjectFile,
                    { parameterScreenTitle = "计算参数"; showParameterScreen = true },
                    { hidden -> hideBottomNavigation = hidden },
                    { selectedDestination = AppDestination.Input },
                    openCloudFilesSignal,
                    openLocalFilesSignal,
                    Modifier.padding(innerPadding),
                )
            }
        }
    }

    // The dialog stays up until dismissed. The import handler gets the connector flag holder and
    // the pending-switch holder, so an import can close it or wait for the save prompt.
    if (showInstrumentConnector) {
        InstrumentConnectionDialog(
            onDismiss = { showInstrumentConnector = false },
            onImported = InstrumentImportHandler(activeProjectState, activeBaselineState, activeResultState, recentStore, cloudCacheStore, context, activeSchemeState, recentProjectsState, selectedDestinationState, showInstrumentConnectorState, pendingProjectReplacementState),
        )
    }

    // 切换项目前弹窗提示保存
    pendingProjectReplacement?.let {
        // Dismissing by tapping outside or pressing back clears the pending switch without running
        // it. "保存并切换" only starts a save, and the switch runs once that save succeeds.
        AlertDialog(
            containerColor = ADColors.surface,
            onDismissRequest = { pendingProjectReplacement = null },
            confirmButton = {
                TextButton(onClick = saveCurrentProject) { Text("保存并切换") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // "不保存" runs the switch without writing anything, then clears it so it cannot
                    // run again after a later save.
                    OutlinedButton(onClick = {
                        pendingProjectReplacement?.invoke()
                        pendingProjectReplacement = null
                    }) { Text("不保存") }
                    TextButton(onClick = { pendingProjectReplacement = null }) { Text("取消") }
                }
            },
            title = { Text("自动保存项目") },
            text = { Text("当前项目会保存到本地导出文件，以避免缓存数据丢失。") },
        )
    }
}

/**
 * Opens a bundled sample entry. Its recent record is keyed by
 * sampleProjectRecentUri(entry.fileName), which openRecentProject later matches so the sample
 * opens from the repository instead of through a content uri.
 */
internal fun openProject(
    activeProjectState: MutableState<ActiveProject?>,
    activeBaselineState: MutableState<RawProjectFile?>,
    pendingProjectReplacementState: MutableState<(() -> Unit)?>,
    recentStore: RecentProjectStore,
    activeSchemeState: MutableState<AdjustmentScheme>,
    activeResultState: MutableState<AdjustmentResult?>,
    recentProjectsState: MutableState<List<RecentProjectRecord>>,
    selectedDestinationState: MutableState<AppDestination>,
    entry: SampleProjectEntry,
) {
    runOrConfirmReplacement(activeProjectState.value, activeBaselineState.value, { pendingProjectReplacementState.value = it }) {
        // The project is built inside the deferred block, so nothing is created when the user
        // cancels the switch.
        val nextProject = entry.toActiveProject()
        setActiveProject(nextProject, { activeProjectState.value = it }, { activeSchemeState.value = it }, { activeResultState.value = it })
        activeBaselineState.value = nextProject.project
        recentProjectsState.value = recentStore.remember(nextProject.toRecentRecord(sampleProjectRecentUri(entry.fileName)))
        selectedDestinationState.value = AppDestination.Input
    }
}

/**
 * Handles a document picked from openLauncher: it reads the project first and only then asks about
 * replacing the current one.
 */
internal fun handleOpenedDocument(
    context: Context,
    activeProjectState: MutableState<ActiveProject?>,
    activeBaselineState: MutableState<RawProjectFile?>,
    pendingProjectReplacementState: MutableState<(() -> Unit)?>,
    recentStore: RecentProjectStore,
    activeSchemeState: MutableState<AdjustmentScheme>,
    activeResultState: MutableState<AdjustmentResult?>,
    recentProjectsState: MutableState<List<RecentProjectRecord>>,
    selectedDestinationState: MutableState<AppDestination>,
    uri: Uri,
) {
    // Keep read access to the picked document so it can be reopened from the recent list.
    runCatching {
        // Providers that do not allow a persistable grant make this call throw. The failure is
        // ignored, and the document can still be opened this time.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
    // Read errors, such as a bad stream or invalid JSON, show a toast and leave the current
    // project and pending switch untouched.
    runCatching { readProjectFromUri(context, uri) }
        .onSuccess { nextProject ->
            runOrConfirmReplacement(
                activeProjectState.value,
                activeBaselineState.value,
                { pendingProjectReplacementState.value = it },
                OpenProjectFromUriAction(nextProject, recentStore, uri, context, activeBaselineState, activeResultState, activeSchemeState, recentProjectsState, selectedDestinationState, activeProjectState),
            )
        }
        .onFailure { error ->
            Toast.makeText(context, "打开失败：${error.message}", Toast.LENGTH_LONG).show()
        }
}

/**
 * Makes the document the active project and records its uri string in the recent list. The
 * baseline is set from the same project object, so the project opens with nothing to save.
 */
internal fun openProjectFromUri(
    nextProject: ActiveProject,
    recentStore: RecentProjectStore,
    uri: Uri,
    context: Context,
    activeBaselineState: MutableState<RawProjectFile?>,
    activeResultState: MutableState<AdjustmentResult?>,
    activeSchemeState: MutableState<AdjustmentScheme>,
    recentProjectsState: MutableState<List<RecentProjectRecord>>,
    selectedDestinationState: MutableState<AppDestination>,
    activeProjectState: MutableState<ActiveProject?>,
) {
    setActiveProject(nextProject, { activeProjectState.value = it }, { activeSchemeState.value = it }, { activeResultState.value = it })
    activeBaselineState.value = nextProject.project
    recentProjectsState.value = recentStore.remember(nextProject.toRecentRecord(uri.toString()))
    selectedDestinationState.value = AppDestination.Input
    Toast.makeText(context, "已打开 ${nextProject.fileName}", Toast.LENGTH_SHORT).show()
}

internal fun openImportPicker(openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openLauncher.launch(
        arrayOf("application/json", "text/json", "text/plain", "text/*", "application/octet-stream", "*/*")
    )
}

internal fun createNewProject(
    activeProjectState: MutableState<ActiveProject?>,
    activeBaselineState: MutableState<RawProjectFile?>,
    pendingProjectReplacementState: MutableState<(() -> Unit)?>,
    context: Context,
    activeSchemeState: MutableState<AdjustmentScheme>,
    activeResultState: MutableState<AdjustmentResult?>,
    selectedDestinationState: MutableState<AppDestination>,
) {
    // The blank project has only a format and a NAME entry, "新建项目", matching the file name
    // "新建项目.json" given below.
    val blankProject = RawProjectFile(
        format = "JSON",
        net = mapOf("NAME" to JsonPrimitive("新建项目"))
    )
    val blankActiveProject = ActiveProject("新建项目.json", blankProject, false)
    // The blank project is built before the check, but it becomes active only if the switch goes
    // ahead. Its baseline is set to the same content.
    runOrConfirmReplacement(activeProjectState.value, activeBaselineState.value, { pendingProjectReplacementState.value = it }) {
        setActiveProject(blankActiveProject, { activeProjectState.value = it }, { activeSchemeState.value = it }, { activeResultState.value = it })
        activeBaselineState.value = blankActiveProject.project
        selectedDestinationState.value = AppDestination.Input
        Toast.makeText(context, "已新建项目", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Only raises the flag. The dialog is composed at the end of AdjustApp while the flag stays true.
 */
internal fun openInstrumentConnector(showInstrumentConnectorState: MutableState<Boolean>) {
    showInstrumentConnectorState.value = true
}

internal fun openCloudFileManager(
    selectedDestinationState: MutableState<AppDestination>,
    openCloudFilesSignalState: MutableState<Int>,
) {
    selectedDestinationState.value = AppDestination.Profile
    // Adding one each time makes the request visible even when Profile is already selected.
    openCloudFilesSignalState.value += 1
}

internal fun openLocalFileManager(
    selectedDestinationState: MutableState<AppDestination>,
    openLocalFilesSignalState: MutableState<Int>,
) {
    selectedDestinationState.value = AppDestination.Profile
    // Same pattern as the cloud manager, with its own counter, so the two requests do not mask
    // each other.
    openLocalFilesSignalState.value += 1
}

/**
 * Reloads the session from the store on every call and publishes it, so a login made on the
 * Profile screen is seen here without restarting.
 */
internal fun refreshHomeCloudProjects(
    userSessionStore: UserSessionStore,
    scope: CoroutineScope,
    userSessionState: MutableState<UserSession?>,
    homeCloudProjectsState: MutableState<List<CloudProjectDto>>,
    homeCloudStatusState: MutableState<String?>,
    apiClient: AdjustApiClient,
) {
    val session = userSessionStore.load()
    userSessionState.value = session
    if (session != null && session.isLoggedIn) {
        // Without a logged-in session no request is made. The list is emptied and the user is sent
        // to "我的" to log in.
        scope.launch {
            // This status is set on the scope's dispatcher. Only the fetch moves to
            // Dispatchers.IO, and the result is written back after withContext returns.
            homeCloudStatusState.value = "正在加载云端项目..."
            when (val result = withContext(Dispatchers.IO) { CloudProjectListFetcher(apiClient, session).fetch() }) {
                is ApiResult.Success -> {
                    homeCloudProjectsState.value = result.value
                    // For example, 3 projects give "共 3 个云端项目", and an empty list gives "云端暂无项目".
                    homeCloudStatusState.value = if (result.value.isEmpty()) "云端暂无项目" else "共 ${result.value.size} 个云端项目"
                }
                is ApiResult.Failure -> {
                    homeCloudProjectsState.value = emptyList()
                    // A failure also empties the list, so projects from an earlier fetch are not
                    // shown next to the error message.
                    homeCloudStatusState.value = result.message
                }
            }
        }
        // The early return keeps the not-logged-in reset below from overwriting the loading state.
        return
    }
    homeCloudProjectsState.value = emptyList()
    homeCloudStatusState.value = "请先到“我的”页面登录账号"
}

/**
 * Reopens an entry from the recent list: sample records go back to the repository, and everything
 * else is read again from its stored uri.
 */
internal fun openRecentProject(
    sampleEntries: List<SampleProjectEntry>,
    activeProjectState: MutableState<ActiveProject?>,
    activeBaselineState: MutableState<RawProjectFile?>,
    pendingProjectReplacementState: MutableState<(() -> Unit)?>,
    recentStore: RecentProjectStore,
    activeSchemeState: MutableState<AdjustmentScheme>,
    activeResultState: MutableState<AdjustmentResult?>,
    recentProjectsState: MutableState<List<RecentProjectRecord>>,
    selectedDestinationState: MutableState<AppDestination>,
    context: Context,
    record: RecentProjectRecord,
) {
    if (record.isSampleProjectRecord()) {
        val recentSample = sampleEntries
            .firstOrNull { it.fileName == record.fileName || sampleProjectRecentUri(it.fileName) == record.uri }
        if (recentSample != null) {
            openProject(activeProjectState, activeBaselineState, pendingProjectReplacementState, recentStore, activeSchemeState, activeResultState, recentProjectsState, selectedDestinationState, recentSample)
            return
        }
    }
    // Reading happens before the replacement check, so an unreadable recent file only shows a
    // toast and leaves the current project in place.
    runCatching { readProjectFromUri(context, record.androidUri) }
        .onSuccess { nextProject ->
            runOrConfirmReplacement(
                activeProjectState.value,
                activeBaselineState.value,
                { pendingProjectReplacementState.value = it },
                ApplyRecentProjectAction(nextProject, recentStore, record, context, activeBaselineState, activeResultState, activeSchemeState, recentProjectsState, selectedDestinationState, activeProjectState),
            )
        }
        .onFailure { error ->
            Toast.makeText(context, "打开最近项目失败：${error.message}", Toast.LENGTH_LONG).show()
        }
}

/*
 * Bottom navigation bar: lays out one tab per AppDestination, tinting the icon and
 * label of the selected tab and adding a small indicator to the Input tab when it
 * is selected.
 */
@Composable
internal fun ADBottomNavigationBar(
    destination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
) {
    // The bar is 78dp high. After 6dp top and 4dp bottom padding, 68dp remain for the 62dp tab
    // columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .background(ADColors.surface)
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs follow the declaration order of AppDestination.entries, one equal-weight column
        // each.
        AppDestination.entries.forEach { item ->
            val selected = item == destination
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(62.dp)
                    .clip(CircleShape)
                    .clickable { onDestinationSelected(item) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 52x32dp slot keeps every icon in the same place, whether or not the Input
                // indicator is drawn.
                Box(
                    modifier = Modifier
                        .size(width = 52.dp, height = 32.dp)
                        .clip(CircleShape)
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.title,
                        modifier = Modifier.size(26.dp),
                        tint = if (selected) ADColors.tabSelectedBlue else ADColors.navInactive,
                    )
                    // Only the Input tab, and only while it is selected, gets three short bars
                    // drawn over its icon.
                    if (selected && item == AppDestination.Input) {
                        // Three 2dp bars with 2dp gaps take 10dp of height, centred in the 32dp
                        // slot. Their widths of 12, 16 and 10dp stay inside the 26dp icon.
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(width = 12.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                            Box(
                                modifier = Modifier
                                    .size(width = 16.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                            Box(
                                modifier = Modifier
                                    .size(width = 10.dp, height = 2.dp)
                                    .background(ADColors.tabSelectedBlue, CircleShape),
                            )
                        }
                    }
                }
                // The label uses the same selected and inactive colors as the icon, so both change
                // together.
                Text(
                    text = item.title,
                    color = if (selected) ADColors.tabSelectedBlue else ADColors.navInactive,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// Lets the bottom-bar content class (BottomNavigationBarContent) call the bar with an explicit
// Composer.
@Suppress("UNCHECKED_CAST")
@JvmName("adBottomNavigationBarWith")
internal fun ADBottomNavigationBar(
    destination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    composer: Composer,
    changed: Int,
) = (@Composable { ADBottomNavigationBar(destination, onDestinationSelected) } as (Composer, Int) -> Unit)(composer, 0)
