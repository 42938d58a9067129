/*
 * Covers local and cloud file management against a stub server. Before the activity starts, the
 * setup creates a logged-in account, a cached local project registered as recent, and two export
 * files. One test opens the local project, uploads it, syncs twice after server-side edits to show
 * each conflict choice, then pulls everything and opens a pulled project. Another test builds a
 * sync plan directly, and a third shares, renames and deletes an export. Cloud copies live under
 * filesDir/cloud-projects, and exports live in an exports folder.
 */
package cn.torrotec.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.testing.MainThreadIo
import cn.torrotec.app.testing.loggedInSession
import cn.torrotec.app.testing.serverAround
import cn.torrotec.app.testing.waitForText
import cn.torrotec.app.testing.waitForTextContaining
import cn.torrotec.app.testing.waitForToast
import cn.torrotec.stubs.server.AdjustStubServer
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// No screen-size qualifier: with one, a dialog holding a text field never gets idle
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])
class ProfileFilesTest {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * This and session are set in the rule's setup block, before any test body runs.
     */
    private lateinit var client: AdjustApiClient
    private lateinit var session: UserSession
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * getExternalFilesDir may return null, in which case the internal files dir is used.
     */
    private val exportDir get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports")

    // Before the app starts: a logged-in account, one local project among the recent files, two exports.
    @get:Rule
    val rules: RuleChain = serverAround(server, app) {
        client = AdjustApiClient(server.baseUrl)
        session = loggedInSession(server)
        // The project holds only its network name, which is all the file tests need.
        val local = ProjectJsonCodec.decode("""{"net":{"NAME":"导线网A"}}""")
        // The cached file returned by save is what the recent list remembers, so the local file
        // page lists it.
        RecentProjectStore(context).remember(CloudProjectCacheStore(context).save("导线网A.json", local))
        exportDir.mkdirs()
        File(exportDir, "报告.pdf").writeText("pdf")
        // A file named 成果v1.2.pdf already exists, so renaming 报告.pdf to 成果v1.2 later collides with
        // it.
        File(exportDir, "成果v1.2.pdf").writeText("pdf")
    }

    // The default screen is small: list entries are scrolled into view before a tap.
    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Uploading under an existing file name replaces the server copy with a project that carries
     * only the given name. The next sync then sees a same-name conflict.
     */
    private fun serverSideEdit(fileName: String, name: String) =
        client.uploadCloudProject(session.token, fileName, """{"net":{"NAME":"$name"}}""")

    private fun cached(fileName: String) = File(context.filesDir, "cloud-projects/$fileName")

    /**
     * Passing null keeps the dialog's default conflict choice. Otherwise the given choice is
     * tapped before sync starts.
     */
    private fun sync(choice: String?) {
        tap("同步")
        app.waitForTextContaining("同名冲突：导线网A.json")
        choice?.let { app.onNodeWithText(it).performClick() }
        app.onNodeWithText("开始同步").performClick()
    }

    @Test
    fun uploadCurrentProjectSyncConflictsEachWayPullAllAndOpen() {
        app.onNodeWithText("我的").performClick()
        tap("本地文件管理")
        app.waitForTextContaining("导线网A.json")
        tap("导线网A.json")
        app.waitForToast("已打开 导线网A.json")

        app.onNodeWithText("我的").performClick()
        tap("云端文件管理")
        tap("上传当前项目")
        // The upload uses the project opened from the local list, which is why that project is
        // opened first.
        app.waitForTextContaining("已上传 导线网A")
        app.waitForText("导线网A")

        serverSideEdit("导线网A.json", "云端改过")
        sync(null)
        // By default the local copy wins: 1 upload, 0 downloads and 1 conflict overwritten.
        app.waitForTextContaining("同步完成：上传 1 个，下载 0 个，覆盖冲突 1 个。")
        // single() asserts that the server holds exactly one project. Downloading it shows that
        // the server edit was replaced by the local name.
        val id = (client.listCloudProjects(session.token) as ApiResult.Success).value.single().idText
        assertEquals("导线网A", (client.downloadCloudProject(session.token, id) as ApiResult.Success).value.projectName)

        serverSideEdit("导线网A.json", "云端改过")
        sync("云端覆盖本地")
        app.waitForTextContaining("同步完成：上传 0 个，下载 1 个，覆盖冲突 1 个。")
        // With the cloud choice the download rewrites the cached file, so it now carries the
        // server's name.
        assertEquals("云端改过", ProjectJsonCodec.decode(cached("导线网A.json").readText()).projectName)

        serverSideEdit("水准网B.json", "水准网B")
        tap("全部拉取到本机")
        // Both server projects are pulled and saved, including the new one that the device had
        // never seen.
        app.waitForTextContaining("已拉取 2 个云端项目，已保存 2 个到本机")
        assertTrue(cached("水准网B.json").exists())
        tap("水准网B")
        app.waitForToast("已打开 水准网B.json")
    }

    // Without a remote hash an equal byte size proves nothing: the projects are compared.
    @Test
    fun sameSizedEditWithoutRemoteHashIsAConflict() {
        val local = """{"net":{"NAME":"导线网A"}}"""
        val edited = """{"net":{"NAME":"导线网B"}}"""
        // 导线网A and 导线网B have the same UTF-8 length, so the remote size equals the local size.
        val remote = CloudProjectDto(fileName = "导线网A.json", size = edited.toByteArray().size.toLong(), data = Json.parseToJsonElement(edited))
        // The empty fourth argument stands for the local hash. The remote DTO sets no hash at all.
        val payload = CloudUploadPayload("导线网A.json", local, local.toByteArray().size.toLong(), "")
        // Size alone cannot tell the two apart, so comparing the contents finds the one conflict.
        assertEquals(1, CloudSyncPlan.make(listOf(payload), listOf(remote), client, session.token).conflicts.size)
    }

    @Test
    fun exportsAreSharedRenamedToAUniqueNameAndDeleted() {
        app.onNodeWithText("我的").performClick()
        tap("本地文件管理")
        tap("导出成果")
        app.waitForTextContaining("报告.pdf")
        // Filtering by 报告 leaves one export, so the single action menu found below belongs to it.
        app.onNode(hasSetTextAction()).performTextInput("报告")

        app.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        app.onNodeWithText("分享").performClick()
        // The share action launches a chooser. nextStartedActivity takes the intent that was just
        // started.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI from the app's file provider, not a raw file path.
        assertEquals("content://cn.torrotec.app.fileprovider", "${stream.scheme}://${stream.authority}")

        app.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        app.onNodeWithText("重命名").performClick()
        // A dot in the new name is not taken for an extension.
        app.onNode(hasSetTextAction() and hasText("报告.pdf")).performTextReplacement("成果v1.2")
        app.onNodeWithText("确定").performClick()
        // The rename gives 成果v1.2-1.pdf because 成果v1.2.pdf exists. The filter field, still holding
        // 报告, is changed so the renamed file stays listed.
        app.onNode(hasSetTextAction() and hasText("报告")).performTextReplacement("成果v1.2-1")
        app.waitForTextContaining("成果v1.2-1.pdf")

        app.onNodeWithContentDescription("更多操作").performScrollTo().performClick()
        app.onNodeWithText("删除").performClick()
        // The second tap confirms the deletion in the dialog.
        app.onNodeWithText("删除").performClick()
        // The deletion finishes asynchronously, so the test waits for the entry to leave the list.
        app.waitUntil(5_000) { app.onAllNodesWithText("成果v1.2-1.pdf").fetchSemanticsNodes().isEmpty() }
        app.onAllNodesWithText("报告.pdf").assertCountEquals(0)
        assertFalse(File(exportDir, "成果v1.2-1.pdf").exists())
        // Only the renamed export is deleted. The file it collided with is untouched.
        assertTrue(File(exportDir, "成果v1.2.pdf").exists())
    }
}
