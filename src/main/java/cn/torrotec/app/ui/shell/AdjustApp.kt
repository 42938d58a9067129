package cn.torrotec.app.ui.shell

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.ExportFileStore
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.data.sample.SampleProjectRepository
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
import kotlinx.coroutines.launch

@Composable
fun AdjustApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { LocalAdjustmentEngine() }
    val repository = remember(context) { SampleProjectRepository(context, engine) }
    val recentStore = remember(context) { RecentProjectStore(context) }
    val cloudCacheStore = remember(context) { CloudProjectCacheStore(context) }
    val exportFileStore = remember(context) { ExportFileStore(context) }
    val userSessionStore = remember(context) { UserSessionStore(context) }
    val apiClient = remember { AdjustApiClient() }
    // Sample entries are loaded once per repository instance, which is rebuilt only when the
    // context changes.
    val sampleEntries = remember(repository) { repository.loadEntries() }
    var selectedDestination by rememberSaveable { mutableStateOf(AppDestination.Home) }
    // Plain remember: the active project, baseline, scheme and result are lost when the activity
    // is recreated. The destination and flags above survive that.
    var activeProject by remember { mutableStateOf<ActiveProject?>(null) }
    var activeBaseline by remember { mutableStateOf<RawProjectFile?>(null) }
    var activeScheme by remember { mutableStateOf(AdjustmentScheme()) }
    var activeResult by remember { mutableStateOf<AdjustmentResult?>(null) }
    // Loaded once on first composition. refreshHomeCloudProjects reloads it.
    var userSession by remember { mutableStateOf(userSessionStore.load()) }
    var homeCloudProjects by remember { mutableStateOf<List<CloudProjectDto>>(emptyList()) }
    var homeCloudStatus by remember { mutableStateOf("登录后查看云端项目") }
    var pendingProjectReplacement by remember { mutableStateOf<(() -> Unit)?>(null) }
    var recentProjects by remember { mutableStateOf(recentStore.load()) }
    var showParameterScreen by rememberSaveable { mutableStateOf(false) }
    var showInstrumentConnector by rememberSaveable { mutableStateOf(false) }
    var parameterScreenTitle by rememberSaveable { mutableStateOf("计算参数") }
    var hideBottomNavigation by rememberSaveable { mutableStateOf(false) }
    var openCloudFilesSignal by rememberSaveable { mutableStateOf(0) }
    var openLocalFilesSignal by rememberSaveable { mutableStateOf(0) }

    val openLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
                    runCatching { readProjectFromUri(context, uri) }
                        .onSuccess { project ->
                            setActiveProject(project, { activeProject = it }, { activeScheme = it }, { activeResult = it })
                            // The freshly opened project becomes the baseline, so it starts as
                            // unchanged.
                            activeBaseline = project.project
                            // Reloaded from the store after the read, so the list shows what the
                            // store now holds.
                            recentProjects = recentStore.load()
                            selectedDestination = AppDestination.Input
                            Toast.makeText(context, "已打开 ${project.fileName}", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { error ->
                            Toast.makeText(context, error.message.orEmpty(), Toast.LENGTH_LONG).show()
                        }
                }
            }
        },
    )
    
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            val currentProject = activeProject?.project
            if (currentProject != null && uri != null) {
                runCatching {
                    // openOutputStream can return null. Turning that into an error sends it to
                    // onFailure instead of reporting a save that never happened.
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        val exportData = ProjectJsonCodec.encode(currentProject, activeScheme, activeResult)
                        output.write(exportData.toByteArray(Charsets.UTF_8))
                    } ?: error("无法打开目标文件")
                }.onSuccess {
                    // Makes the saved content the baseline passed to runOrConfirmReplacement, so
                    // the project now counts as saved.
                    activeBaseline = currentProject
                    Toast.makeText(context, "项目已保存", Toast.LENGTH_SHORT).show()
                    // This is where "保存并切换" finishes. The dialog button only launches the save
                    // picker, and the pending switch runs here only after the write succeeds. If
                    // the picker is cancelled (uri is null) or the write fails, the action stays
                    // pending and the dialog stays open.
                    pendingProjectReplacement?.invoke()
                    pendingProjectReplacement = null
                }.onFailure { error ->
                    Toast.makeText(context, "保存失败：${error.message}", Toast.LENGTH_LONG).show()
                }
            }
        },
    )

    fun saveCurrentProject() {
        val active = activeProject ?: return
        // A new project has a blank fileName, so the suggested save name falls back to the project
        // name.
        saveLauncher.launch(safeJsonFileName(active.fileName.ifBlank { active.project.projectName }))
    }

    fun updateActiveProject(project: RawProjectFile) {
        // With no active project, copy is skipped and the edit is lost. Any edit makes the old
        // result stale, so it is cleared.
        activeProject = activeProject?.copy(project = project)
        activeResult = null
    }

    fun updateActiveScheme(scheme: AdjustmentScheme) {
        activeScheme = scheme
        // A scheme change also invalidates the last result.
        activeResult = null
    }

    fun startNewProject() {
        runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
            // Blank fileName and isSample false. Saving later uses projectName for the name.
            val project = ActiveProject("", RawProjectFile(), false)
            setActiveProject(project, { activeProject = it }, { activeScheme = it }, { activeResult = it })
            activeBaseline = project.project
            selectedDestination = AppDestination.Input
        }
    }

    fun openProjectFile() {
        openLauncher.launch(arrayOf("application/json"))
    }

    fun openInstrumentConnector() {
        showInstrumentConnector = true
    }

    fun openCloudFiles() {
        selectedDestination = AppDestination.Profile
        // The counter only ever grows. Each call gives ProfileScreen a new value to react to, even
        // when Profile is already selected.
        openCloudFilesSignal++
    }

    fun openLocalFiles() {
        selectedDestination = AppDestination.Profile
        openLocalFilesSignal++
    }

    fun refreshHomeCloudProjects() {
        // Reloads the session on every refresh, so a login made elsewhere is picked up. With no
        // session, only the status text changes and the list is not fetched.
        userSession = userSessionStore.load()
        val session = userSession
        if (session == null) {
            homeCloudStatus = "登录后查看云端项目"
            return
        }
        scope.launch {
            val result = runCatching { apiClient.listCloudProjects(session.accessToken) }
            // For example, 3 projects give "共 3 个云端项目". An empty list gives "云端暂无项目".
            result.onSuccess { homeCloudProjects = it; homeCloudStatus = if (it.isEmpty()) "云端暂无项目" else "共 ${it.size} 个云端项目" }
                .onFailure { homeCloudStatus = it.message.orEmpty() }
        }
    }

    fun openSample(entry: SampleProjectEntry) {
        runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
            val project = ActiveProject(fileName = entry.fileName, project = entry.project, isSample = true)
            setActiveProject(project, { activeProject = it }, { activeScheme = it }, { activeResult = it })
            activeBaseline = project.project
            selectedDestination = AppDestination.Input
            Toast.makeText(context, "已打开 ${entry.fileName}", Toast.LENGTH_SHORT).show()
        }
    }

    fun openRecentProject(record: RecentProjectRecord) {
        runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
            runCatching { readProjectFromUri(context, record.androidUri) }
                .onSuccess { project ->
                    setActiveProject(project, { activeProject = it }, { activeScheme = it }, { activeResult = it })
                    activeBaseline = project.project
                    recentProjects = recentStore.load()
                    selectedDestination = AppDestination.Input
                }
                .onFailure { error ->
                    Toast.makeText(context, error.message.orEmpty(), Toast.LENGTH_LONG).show()
                }
        }
    }

    // Reads activeScheme when it runs, not when it was scheduled. Only a successful calculation
    // moves to Results.
    suspend fun calculate(project: RawProjectFile) {
        runCatching { engine.calculate(project, activeScheme) }
            .onSuccess { result ->
                activeResult = result
                selectedDestination = AppDestination.Results
            }
            .onFailure { error ->
                Toast.makeText(context, error.message.orEmpty(), Toast.LENGTH_LONG).show()
            }
    }

    fun recalculate() {
        // Captures the project before launching, so later edits do not change what this run
        // calculates.
        val project = activeProject?.project ?: return
        scope.launch { calculate(project) }
    }

    fun calculateWithScheme(scheme: AdjustmentScheme) {
        // Set before recalculate so the launched calculation picks up the new scheme.
        activeScheme = scheme
        recalculate()
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = ADColors.background,
        bottomBar = {
            if (!showParameterScreen && !hideBottomNavigation) {
                AppBottomBar(
                    selected = selectedDestination,
                    onSelected = { selectedDestination = it },
                )
            }
        },
    ) { innerPadding ->
        if (showParameterScreen) {
            // The title doubles as the mode flag: "计算参数" from Compute and Profile, "项目参数设置" from
            // Input.
            ParameterScreen(
                activeProject?.project,
                activeScheme,
                ::updateActiveProject,
                ::updateActiveScheme,
                { showParameterScreen = false },
                parameterScreenTitle,
                parameterScreenTitle == "计算参数",
                Modifier.padding(innerPadding),
            )
            // The parameter screen replaces all destination content. The bottom bar is hidden by
            // the same flag.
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
                ::startNewProject,
                ::openProjectFile,
                ::openInstrumentConnector,
                ::openCloudFiles,
                ::refreshHomeCloudProjects,
                ::openSample,
                ::openRecentProject,
                Modifier.padding(innerPadding),
            )

            AppDestination.Input -> InputScreen(
                activeProject?.project,
                activeResult,
                { parameterScreenTitle = "项目参数设置"; showParameterScreen = true },
                ::startNewProject,
                ::openLocalFiles,
                ::openProjectFile,
                ::openInstrumentConnector,
                ::saveCurrentProject,
                ::updateActiveProject,
                Modifier.padding(innerPadding),
            )

            AppDestination.Compute -> ComputeScreen(
                activeProject?.project,
                activeResult,
                activeScheme,
                { project -> calculate(project) },
                ::calculateWithScheme,
                ::recalculate,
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
                // Sample projects are never offered for upload. The name falls back to projectName
                // when fileName is blank.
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
                            // A cloud project is cached locally first, so it gets a recent record
                            // that can be reopened later. remember returns the updated list.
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
                            // This path is not cached. Only the name is sanitized before opening.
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
                        // Unlike currentCloudUpload, this payload carries no result. It is built
                        // fresh on each call from the current state.
                        val current = activeProject?.takeUnless { it.isSample }?.let { active ->
                            cloudUploadPayload(
                                fileName = active.fileName.ifBlank { active.project.projectName },
                                project = active.project,
                                scheme = activeScheme,
                            )
                        }
                        // Every recent file is read again on each call. Records that fail to read
                        // or convert are silently dropped.
                        val recentPayloads = recentProjects.mapNotNull { record ->
                            runCatching {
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
                        // Shown after delete returns, without checking its outcome.
                        Toast.makeText(context, "已删除 ${file.name}", Toast.LENGTH_SHORT).show()
                    },
                    { file, name ->
                        runCatching { exportFileStore.rename(file, name) }
                            .onFailure { error ->
                                Toast.makeText(context, "重命名失败：${error.message}", Toast.LENGTH_LONG).show()
                            }
                    },
                    { file -> exportFileStore.uriFor(file) },
                    ::openProjectFile,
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

    if (showInstrumentConnector) {
        InstrumentConnectionDialog(
            onDismiss = { showInstrumentConnector = false },
            onProjectImported = { project ->
                showInstrumentConnector = false
                runOrConfirmReplacement(activeProject, activeBaseline, { pendingProjectReplacement = it }) {
                    // Imported data is named from its projectName and cached like a cloud project,
                    // so it shows up among recent projects.
                    val fileName = safeJsonFileName(project.projectName)
                    recentProjects = recentStore.remember(cloudCacheStore.save(fileName, project))
                    val opened = ActiveProject(fileName, project, false)
                    setActiveProject(opened, { activeProject = it }, { activeScheme = it }, { activeResult = it })
                    activeBaseline = opened.project
                    selectedDestination = AppDestination.Input
                    Toast.makeText(context, "已打开 $fileName", Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    // 切换项目前弹窗提示保存
    pendingProjectReplacement?.let {
        // The dialog is shown whenever a replacement is pending and is the only way to resolve one
        // besides a successful save.
        AlertDialog(
            containerColor = ADColors.surface,
            onDismissRequest = { pendingProjectReplacement = null },
            confirmButton = {
                TextButton(onClick = { saveCurrentProject() }) { Text("保存并切换") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Runs the switch without saving. Clearing afterwards hides the dialog.
                    OutlinedButton(onClick = {
                        pendingProjectReplacement?.invoke()
                        pendingProjectReplacement = null
                    }) { Text("不保存") }
                    // Drops the pending action, so the current project stays open.
                    TextButton(onClick = { pendingProjectReplacement = null }) { Text("取消") }
                }
            },
            title = { Text("自动保存项目") },
            text = { Text("当前项目会保存到本地导出文件，以避免缓存数据丢失。") },
        )
    }
}
