package cn.torrotec.app.ui.compute

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.sample.SampleProjectRepository
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.toUserSession
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.testing.AnyThreadToast
import cn.torrotec.stubs.server.AdjustStubServer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", shadows = [AnyThreadToast::class])
class ComputeFlowTest {
    // Four calculations a month: a sample, the blunder project, its rerun without the blunder
    // and the rerun with it restored.
    private val server = AdjustStubServer(freeMonthlyLimit = 4)
    private val app = createAndroidComposeRule<MainActivity>()

    // Before the app starts: the blunder project among the recent files.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("adjust.api.baseUrl", server.start().baseUrl)
            val context = RuntimeEnvironment.getApplication()
            RecentProjectStore(context).remember(CloudProjectCacheStore(context).save("粗差测试网.json", blunderProject))
        }

        override fun after() {
            server.close()
            System.clearProperty("adjust.api.baseUrl")
        }
    }).around(app)

    private fun waitFor(text: String) =
        app.waitUntil(5_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForToast(text: String) = app.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun openSampleOnCompute(): String {
        val name = SampleProjectRepository(app.activity).loadEntries()[0].summary.projectName
        app.onNodeWithText(name).performClick()
        app.onNodeWithText("计算").performClick()
        return name
    }

    @Test
    fun computeShowsAnalysisAndGrossErrorsDisableAndRestoreRerunEachRunIsCountedUntilTheQuotaIsUsed() {
        val client = AdjustApiClient(server.baseUrl)
        client.register("surveyor", "surveyor@example.com", "", "secret1", "secret1")
        val session = (client.login("surveyor", "secret1") as ApiResult.Success).value.toUserSession()
        UserSessionStore(app.activity).save(session)

        // The run first shows step 01 under way, then lands on 成果.
        val sample = openSampleOnCompute()
        app.waitForIdle()
        app.mainClock.autoAdvance = false
        app.onNodeWithText("开始平差").performClick()
        app.mainClock.advanceTimeBy(100)
        app.onNodeWithText("计算中").assertExists()
        app.onNodeWithText("进行中").assertExists()
        app.mainClock.autoAdvance = true
        waitFor("处理结果")
        app.onNodeWithText("$sample · ", substring = true).assertExists()

        val scheme = blunderProject.calculationScheme()
        val before = LocalAdjustmentEngine().compute(blunderProject, scheme)
        val flagged = before.grossErrorRecords.filter { it.level != GrossErrorLevel.Normal }.maxBy { abs(it.standardizedResidual) }
        val unitWeight = "%.4f\"".format(before.unitWeight)
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText("粗差测试网").performClick()
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText("开始平差").performClick()
        waitFor("处理结果")
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText(unitWeight).assertExists()
        app.onNodeWithText(buildQualityAnalysis(before, scheme).title).assertExists()
        app.onNodeWithText("${flagged.kind.title} ${flagged.station}->${flagged.target}").assertExists()

        app.onAllNodesWithText("禁用")[0].performClick()
        waitForToast("已禁用该观测并完成重算。")
        waitFor("恢复")
        app.onAllNodesWithText(unitWeight).assertCountEquals(0)
        app.onNodeWithText("恢复").performClick()
        waitForToast("已恢复禁用观测并完成重算。")
        waitFor(unitWeight)

        assertEquals(4, (client.billingStatus(session.token) as ApiResult.Success).value.used)
        app.onNodeWithText("开始平差").performClick()
        waitForToast("本月计算次数已用完")
        assertEquals(4, (client.billingStatus(session.token) as ApiResult.Success).value.used)
    }

    @Test
    fun loggedOutComputeAsksForALoginAndAnEmptyProjectShowsTheValidationMessage() {
        openSampleOnCompute()
        app.onNodeWithText("开始平差").performClick()
        waitForToast("请先登录 ADJUST 账号后再计算。")
        app.onNodeWithText("点击登录，使用云端同步和套餐").assertExists()

        app.onNodeWithText("首页").performClick()
        app.onNodeWithText("新建项目").performClick()
        app.onNode(hasSetTextAction()).performTextInput("P9")
        app.onNodeWithText("新增测站").performClick()
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText("开始平差").performClick()
        waitForToast("数据检查未通过：\n1. 至少需要录入 1 条观测。\n2. 至少需要 1 个已知点。")
    }
}
