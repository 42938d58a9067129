package cn.torrotec.app.ui.shell

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasNoClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.sample.SampleProjectRepository
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.toUserSession
import cn.torrotec.stubs.server.AdjustStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import cn.torrotec.app.testing.AnyThreadToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", shadows = [AnyThreadToast::class])
class AdjustAppTest {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("adjust.api.baseUrl", server.start().baseUrl)
        }

        override fun after() {
            server.close()
            System.clearProperty("adjust.api.baseUrl")
        }
    }).around(app)

    private val samples by lazy { SampleProjectRepository(app.activity).loadEntries() }

    private fun openSampleFromHome(index: Int = 0): String {
        val name = samples[index].summary.projectName
        app.onNodeWithText(name).performClick()
        app.onNodeWithText("数据来源").assertExists()
        return name
    }

    @Test
    fun startShowsHomeWithSamplesAndASampleOpensOnInput() {
        app.onNodeWithText("示例项目").assertExists()
        samples.forEach { app.onNodeWithText(it.summary.projectName).assertExists() }
        val name = openSampleFromHome()
        app.onNode(hasText(name) and hasNoClickAction()).assertExists()
    }

    @Test
    fun newProjectReplacesTheSampleWithAnEmptyProject() {
        val station = samples[0].project.stations.first().name
        openSampleFromHome()
        app.onNodeWithText(station).assertExists()
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText("新建项目").performClick()
        app.onNode(hasText("新建项目") and hasNoClickAction()).assertExists()
        app.onAllNodesWithText(station).assertCountEquals(0)
    }

    @Test
    fun switchingWithUnsavedEditsAsksToSave() {
        app.onNodeWithText("新建项目").performClick()
        app.onNode(hasSetTextAction()).performTextInput("P9")
        app.onNodeWithText("新增测站").performClick()
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText(samples[0].summary.projectName).performClick()
        app.onNodeWithText("自动保存项目").assertExists()
        app.onNodeWithText("不保存").performClick()
        app.onNode(hasText(samples[0].summary.projectName) and hasNoClickAction()).assertExists()
    }

    @Test
    fun homeCloudListShowsTheLoggedInAccountsProjects() {
        val client = AdjustApiClient(server.baseUrl)
        client.register("surveyor", "surveyor@example.com", "", "secret123", "secret123")
        val session = (client.login("surveyor", "secret123") as ApiResult.Success).value.toUserSession()
        client.uploadCloudProject(session.token, "云端导线网.json", """{"net":{"NAME":"云端导线网"}}""")
        UserSessionStore(app.activity).save(session)

        app.onNodeWithText("云端项目").performClick()
        app.waitUntil(5_000) { app.onAllNodesWithText("共 1 个云端项目").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("云端导线网").assertExists()
    }
}
