package cn.torrotec.app.ui.shell

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.file.isSampleProjectRecord
import cn.torrotec.app.data.file.sampleProjectRecentUri
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.data.sample.sampleProjectEntries
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

data class ActiveProject(
    val fileName: String,
    val project: RawProjectFile,
    val readOnly: Boolean = false
)

@Composable
fun AdjustApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recentStore = remember(context) { RecentProjectStore(context) }
    val userSessionStore = remember(context) { UserSessionStore(context) }
    val apiClient = remember { AdjustApiClient() }
    val sampleProjects = sampleProjectEntries
    var destination by remember { mutableStateOf(AppDestination.Input) }
    var activeProject by remember { mutableStateOf(ActiveProject("闽土58号-第3次现测.s3s", RawProjectFile(sourcePath = "sample://minru58.s3s", format = "S3S RAW+样式混合", values = emptyDemoRawProject().values), false)) }
    /**
     * The baseline starts equal to the initial project.
     */
    var activeBaseline by remember { mutableStateOf(activeProject.project) }
    var scheme by remember { mutableStateOf(emptyDemoAdjustmentScheme().copy(name = "AC 经典法")) }
    var result by remember { mutableStateOf<AdjustmentResult?>(null) }
    var userSession by remember { mutableStateOf(userSessionStore.load()) }
    var homeCloudProjects by remember { mutableStateOf<List<CloudProjectDto>>(emptyList()) }
    var homeCloudStatus by remember { mutableStateOf("点击加载按钮拉取云端项目") }
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var recents by remember { mutableStateOf<List<RecentProjectRecord>>(emptyList()) }
    var openOnPrefs by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var shNo by remember { mutableStateOf("未加载") }
    var tilt by remember { mutableStateOf(true) }
    /**
     * Each increment asks the profile page to open a file manager.
     */
    var cloudRequest by remember { mutableStateOf(0) }
    var localRequest by remember { mutableStateOf(0) }

    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Keep read access to the picked document so it can be reopened from the recent list.
        runCatching {
            // This throws SecurityException when the provider offers no persistable grant.
            // Ignoring it still lets the file open now, though it may not reopen later from the
            // recent list.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        runCatching { readProjectFromUri(context, uri) }
            .onSuccess { nextProject ->
                runOrConfirmReplacement(activeProject, activeBaseline, { pendingAction = it }) {
                    setActiveProject(nextProject, { activeProject = it }, { scheme = it }, { result = it })
                    // Reset the baseline to the freshly loaded project, since later replacement
                    // checks compare against it.
                    activeBaseline = nextProject.project
                    // The returned list replaces recents. The picked URI string is the key used to
                    // reopen it.
                    recents = recentStore.remember(nextProject.toRecentRecord(uri.toString()))
                    destination = AppDestination.Input
                    Toast.makeText(context, "已打开 ${nextProject.fileName}", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { error ->
                Toast.makeText(context, "打开失败：${error.message}", Toast.LENGTH_LONG).show()
            }
    }

    fun openProject(entry: SampleProjectEntry) {
        runOrConfirmReplacement(activeProject, activeBaseline, { pendingAction = it }) {
            val nextProject = entry.toActiveProject()
            setActiveProject(nextProject, { activeProject = it }, { scheme = it }, { result = it })
            activeBaseline = nextProject.project
            recents = recentStore.remember(nextProject.toRecentRecord(sampleProjectRecentUri(entry.fileName)))
            destination = AppDestination.Input
        }
    }

    fun openImportPicker() {
        importLauncher.launch(
            arrayOf("application/json", "text/json", "text/plain", "text/*", "application/octet-stream", "*/*")
        )
    }

    fun createNewProject() {
        val blankProject = RawProjectFile(
            format = "JSON",
            values = mapOf("NAME" to JsonPrimitive("新建项目"))
        )
        // A blank project has no URI, so it is never added to recents.
        val blankActiveProject = ActiveProject("新建项目.json", blankProject, false)
        runOrConfirmReplacement(activeProject, activeBaseline, { pendingAction = it }) {
            setActiveProject(blankActiveProject, { activeProject = it }, { scheme = it }, { result = it })
            activeBaseline = blankActiveProject.project
            destination = AppDestination.Input
            Toast.makeText(context, "已新建项目", Toast.LENGTH_SHORT).show()
        }
    }

    fun openInstrumentConnector() {
        open = true
    }

    fun openCloudFileManager() {
        destination = AppDestination.Profile
        // A counter rather than a flag, so a repeat request is a new value even while Profile is
        // already showing.
        cloudRequest += 1
    }

    fun openLocalFileManager() {
        destination = AppDestination.Profile
        localRequest += 1
    }

    fun refreshHomeCloudProjects() {
        // Reload the session each time so a login made on the profile page is picked up.
        val session = userSessionStore.load()
        userSession = session
        if (session != null && session.isLoggedIn) {
            scope.launch {
                homeCloudStatus = "正在加载云端项目..."
                // The request runs on IO. The state writes that follow resume on the composition's
                // scope.
                when (val result = withContext(Dispatchers.IO) { apiClient.listProjects(session) }) {
                    is ApiResult.Success -> {
                        homeCloudProjects = result.value
                        homeCloudStatus = if (result.value.isEmpty()) "云端暂无项目" else "${result.value.size} 个云端项目"
                    }
                    is ApiResult.Failure -> {
                        // Clear the list so stale projects are not shown beside the error text.
                        homeCloudProjects = emptyList()
                        homeCloudStatus = result.message
                    }
                }
            }
            // Skip the logged-out reset. While loading, the previous list stays visible.
            return
        }
        homeCloudProjects = emptyList()
        homeCloudStatus = "请先到“我的”页面登录账号"
    }

    fun openRecentProject(record: RecentProjectRecord) {
        // Sample records match by file name or sample URI. With no match, this falls back to
        // reading the stored URI.
        if (isSampleProjectRecord(record)) {
            val recentSample = sampleProjects
                .firstOrNull { it.fileName == record.fileName || sampleProjectRecentUri(it.fileName) == record.uri }
            if (recentSample != null) {
                openProject(recentSample)
                return
            }
        }
        runCatching { readProjectFromUri(context, record.androidUri) }
            .onSuccess { nextProject ->
                runOrConfirmReplacement(activeProject, activeBaseline, { pendingAction = it }) {
                    setActiveProject(nextProject, { activeProject = it }, { scheme = it }, { result = it })
                    activeBaseline = nextProject.project
                    // Keep the record's own URI so the same recent entry is refreshed.
                    recents = recentStore.remember(nextProject.toRecentRecord(record.uri))
                    destination = AppDestination.Input
                    Toast.makeText(context, "已打开 ${nextProject.fileName}", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { error ->
                Toast.makeText(context, "打开最近项目失败：${error.message}", Toast.LENGTH_LONG).show()
            }
    }
}
