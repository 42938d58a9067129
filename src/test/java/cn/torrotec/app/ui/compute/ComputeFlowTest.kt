/*
 * Drives MainActivity end to end against an AdjustStubServer with a monthly quota of four runs.
 * The rule chain starts the server, seeds a recent blunder project, then launches the app. The
 * first test logs in, runs a sample and the blunder project, then disables and restores the most
 * suspect observation, checking that every run is counted until the next one is refused. The
 * second test checks the refusals shown when logged out and for an empty project. The expected
 * texts come from LocalAdjustmentEngine and buildQualityAnalysis run on the same project and
 * scheme.
 */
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
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.testing.MainThreadIo
import cn.torrotec.app.testing.loggedInSession
import cn.torrotec.app.testing.serverAround
import cn.torrotec.app.testing.waitForText
import cn.torrotec.app.testing.waitForToast
import cn.torrotec.stubs.server.AdjustStubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])
class ComputeFlowTest {
    // Four calculations a month: a sample, the blunder project, its rerun without the blunder
    // and the rerun with it restored.
    private val server = AdjustStubServer(freeMonthlyLimit = 4)
    private val app = createAndroidComposeRule<MainActivity>()

    // Before the app starts: the blunder project among the recent files.
    @get:Rule
    val rules: RuleChain = serverAround(server, app) {
        val context = RuntimeEnvironment.getApplication()
        // Saved to the cloud cache and remembered as recent, so the home screen lists 粗差测试网 once
        // the app starts.
        RecentProjectStore(context).remember(CloudProjectCacheStore(context).save("粗差测试网.json", blunderProject))
    }

    private fun openSampleOnCompute(): String {
        // The first bundled sample; its name is both the card to tap and the prefix checked on the
        // results.
        val name = SampleProjectRepository(app.activity).loadEntries()[0].summary.projectName
        app.onNodeWithText(name).performClick()
        app.onNodeWithText("计算").performClick()
        return name
    }

    @Test
    fun computeShowsAnalysisAndGrossErrorsDisableAndRestoreRerunEachRunIsCountedUntilTheQuotaIsUsed() {
        // Logged in before the first tap, so every run is counted against this account.
        val session = loggedInSession(server)
        val client = AdjustApiClient(server.baseUrl)

        // The run first shows step 01 under way, then lands on 成果.
        val sample = openSampleOnCompute()
        app.waitForIdle()
        // With the clock frozen, advancing 100 ms shows the running state before the run
        // completes.
        app.mainClock.autoAdvance = false
        app.onNodeWithText("开始平差").performClick()
        app.mainClock.advanceTimeBy(100)
        app.onNodeWithText("计算中").assertExists()
        app.onNodeWithText("进行中").assertExists()
        app.mainClock.autoAdvance = true
        app.waitForText("处理结果")
        app.onNodeWithText("$sample · ", substring = true).assertExists()

        val scheme = blunderProject.calculationScheme()
        val before = LocalAdjustmentEngine().compute(blunderProject, scheme)
        val flagged = mostSuspect(before)
        // Four decimals followed by a seconds mark, the form the screen shows.
        val unitWeight = "%.4f\"".format(before.unitWeight)
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText("粗差测试网").performClick()
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText("开始平差").performClick()
        app.waitForText("处理结果")
        // The run lands on the results; this returns to the compute tab, where the analysis and
        // gross errors are shown.
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText(unitWeight).assertExists()
        app.onNodeWithText(buildQualityAnalysis(before, scheme).title).assertExists()
        app.onNodeWithText("${flagged.kind.title} ${flagged.station}->${flagged.target}").assertExists()

        // The first 禁用 button belongs to the most suspect row checked just above.
        app.onAllNodesWithText("禁用")[0].performClick()
        app.waitForToast("已禁用该观测并完成重算。")
        app.waitForText("恢复")
        app.onAllNodesWithText(unitWeight).assertCountEquals(0)
        app.onNodeWithText("恢复").performClick()
        app.waitForToast("已恢复禁用观测并完成重算。")
        app.waitForText(unitWeight)

        // Sample run, blunder run, rerun after disabling, rerun after restoring: 4 of 4 used.
        assertEquals(4, (client.billingStatus(session.token) as ApiResult.Success).value.used)
        app.onNodeWithText("开始平差").performClick()
        app.waitForToast("本月计算次数已用完")
        // The refused run is not counted.
        assertEquals(4, (client.billingStatus(session.token) as ApiResult.Success).value.used)
    }

    @Test
    fun loggedOutComputeAsksForALoginAndAnEmptyProjectShowsTheValidationMessage() {
        // No session is saved in this test, so the run is refused.
        openSampleOnCompute()
        app.onNodeWithText("开始平差").performClick()
        app.waitForToast("请先登录 ADJUST 账号后再计算。")
        app.onNodeWithText("点击登录，使用云端同步和套餐").assertExists()

        app.onNodeWithText("首页").performClick()
        app.onNodeWithText("新建项目").performClick()
        // The only text field on the new-project screen takes the station name.
        app.onNode(hasSetTextAction()).performTextInput("P9")
        app.onNodeWithText("新增测站").performClick()
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText("开始平差").performClick()
        // One station with no observations and no known point triggers both numbered messages.
        app.waitForToast("数据检查未通过：\n1. 至少需要录入 1 条观测。\n2. 至少需要 1 个已知点。")
    }
}
