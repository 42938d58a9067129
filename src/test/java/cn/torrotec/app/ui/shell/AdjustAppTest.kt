/*
 * Drives MainActivity end to end under Robolectric against AdjustStubServer. It covers home and
 * samples, new and unsaved projects, typed stations, the cloud list, opened files and recents,
 * saving, calculation parameters and instrument import. System pickers are answered through
 * Robolectric's activity shadow. Save targets are content Uris whose output is routed into
 * TemporaryFolder files, so a test can decode what the app wrote with ProjectJsonCodec. Expected
 * values come from the same samples, parser and engine the app uses rather than from fixed
 * numbers.
 */
package cn.torrotec.app.ui.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasNoClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.file.ProjectImportParser
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.data.instrument.InstrumentSimulationSamples
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.sample.SampleProjectRepository
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.testing.MainThreadIo
import cn.torrotec.app.testing.bluetoothOnWith
import cn.torrotec.app.testing.grantBluetoothPermissions
import cn.torrotec.app.testing.loggedInSession
import cn.torrotec.app.testing.serverAround
import cn.torrotec.app.testing.waitForText
import cn.torrotec.app.testing.waitForTextContaining
import cn.torrotec.stubs.instrument.StubSurveyInstrument
import cn.torrotec.stubs.server.AdjustStubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])
class AdjustAppTest {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = serverAround(server, app)

    @get:Rule val folder = TemporaryFolder()

    /**
     * This is lazy because the activity exists only once the rule has launched it, which happens
     * after this class is constructed. The samples load from the app's own repository, so the
     * expected names follow its data.
     */
    private val samples by lazy { SampleProjectRepository(app.activity).loadEntries() }

    /**
     * Matched text may appear in several nodes, so only the first must exist.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text).onFirst().assertExists()

    // Answers the document picker the app has just started with a file.
    private fun answerPicker(file: File) = answerPicker(Uri.fromFile(file))

    /**
     * Answers the next started-for-result intent, which the shadow removes from its queue. Each
     * call therefore answers one picker and must follow the click that opened it. waitForIdle lets
     * the app handle the returned Uri.
     */
    private fun answerPicker(uri: Uri) {
        val activity = shadowOf(app.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    // Answers the save picker with a document whose content lands in a file. (A file:// Uri would
    // fail here: closing its descriptor needs java.io opened to Robolectric on JDK 17.)
    private fun answerSavePicker(name: String): File = folder.newFile(name).also { file ->
        val uri = Uri.parse("content://documents/$name")
        // The content resolver returns the file's stream for this Uri, so whatever the app writes
        // there lands in the file.
        shadowOf(app.activity.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        answerPicker(uri)
    }

    /**
     * Opens a sample by its name on home. The 数据来源 label confirms that the input screen is
     * showing.
     */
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
        // Without a click action, the name is the open project's title rather than the home row
        // clicked before.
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
        // onNode fails unless exactly one text field matches, so the new project's screen must
        // show only the search field here.
        app.onNode(hasSetTextAction()).performTextInput("P9")
        app.onNodeWithText("新增测站").performClick()
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText(samples[0].summary.projectName).performClick()
        // The unsaved station makes switching ask first, and choosing 不保存 must still open the
        // sample.
        app.onNodeWithText("自动保存项目").assertExists()
        app.onNodeWithText("不保存").performClick()
        app.onNode(hasText(samples[0].summary.projectName) and hasNoClickAction()).assertExists()
    }

    @Test
    fun stationsTypedOneAfterAnotherAllStayWithTheirObservations() {
        app.onNodeWithText("新建项目").performClick()
        // Fields: search (the new station's name), then the open station's 点号, X, Y, H and its
        // observation's 目标, 方向, 距离, 高差.
        fun type(station: String, target: String, distance: String) {
            // Replacement clears the search field, so the second name is not appended to the
            // first.
            app.onAllNodes(hasSetTextAction())[0].performTextReplacement(station)
            app.onNodeWithText("新增测站").performClick()
            app.onNodeWithText("添加观测").performClick()
            app.onAllNodes(hasSetTextAction())[5].performTextInput(target)
            app.onAllNodes(hasSetTextAction())[7].performTextInput(distance)
        }
        type("Q1", "Q2", "100.5")
        type("Q2", "Q3", "200.25")
        app.onNodeWithContentDescription("保存项目").performClick()
        val project = ProjectJsonCodec.decode(answerSavePicker("typed.json").readText())
        // Stations are saved newest first, each with the observation typed while it was open.
        assertEquals(listOf("Q2", "Q1"), project.stations.map { it.name })
        assertEquals(
            listOf(RawObservation("Q1", "Q2", distance = 100.5), RawObservation("Q2", "Q3", distance = 200.25)),
            project.observations,
        )
    }

    @Test
    fun homeCloudListShowsTheLoggedInAccountsProjects() {
        // The project goes to the server through the client under the session's token, so the
        // cloud list has exactly one entry to show.
        AdjustApiClient(server.baseUrl).uploadCloudProject(loggedInSession(server).token, "云端导线网.json", """{"net":{"NAME":"云端导线网"}}""")
        app.onNodeWithText("云端项目").performClick()
        // The list loads asynchronously, so the count is awaited before the name is checked.
        app.waitForText("共 1 个云端项目")
        app.onNodeWithText("云端导线网").assertExists()
    }

    @Test
    fun pickedFilesOpenOnInputJoinTheRecentListAndReopenFromIt() {
        val traverse = samples[1].project
        // The second sample is written as a file to pick, and T1 is then checked as one of its
        // stations.
        val json = folder.newFile("北区导线.json").apply { writeText(ProjectJsonCodec.encode(traverse, AdjustmentScheme())) }
        val gsi = folder.newFile("外业.gsi").apply { writeText(InstrumentSimulationSamples.sampleText(InstrumentBrand.Leica)) }
        app.onNodeWithText("打开文件").performClick()
        answerPicker(json)
        shows("T1")
        app.onNodeWithText("打开文件").performClick()
        answerPicker(gsi)
        // The expected stations come from the app's parser run on the same bytes, so the check
        // follows whatever the Leica sample holds.
        ProjectImportParser.parse(gsi.name, gsi.readBytes()).stations.forEach { shows(it.name) }

        app.onNodeWithText("首页").performClick()
        // The header names the current file too; the recent rows are the clickable ones.
        app.onNode(hasText("外业.gsi", substring = true) and hasClickAction()).assertExists()
        app.onNode(hasText("北区导线.json", substring = true) and hasClickAction()).performClick()
        shows("T1")
        // The Leica sample yields 测站1 after import, so its absence shows that the reopened JSON
        // replaced the .gsi project.
        app.onAllNodesWithText("测站1").assertCountEquals(0)
    }

    @Test
    fun savedProjectReopensUnchangedAndSaveThenSwitchSavesFirst() {
        openSampleFromHome(1)
        app.onNodeWithText("我的").performClick()
        app.onNodeWithText("计算参数").performClick()
        app.onNodeWithText("平面等级").performClick()
        // 国家三等 is stored as planarGrade "P1", which is checked after saving.
        app.onNodeWithText("国家三等").performClick()
        app.onNodeWithContentDescription("返回").performClick()
        app.onNodeWithText("录入").performClick()
        app.onNodeWithContentDescription("保存项目").performClick()
        val saved = answerSavePicker("saved.json")
        val project = ProjectJsonCodec.decode(saved.readText())
        // Stations and observations must survive the save unchanged, since only the scheme was
        // edited.
        assertEquals(samples[1].project.stations, project.stations)
        assertEquals(samples[1].project.observations, project.observations)
        assertEquals("P1", project.calculationScheme().planarGrade)

        // Opened again and saved again, the project is the same file.
        app.onNodeWithText("打开文件").performClick()
        answerPicker(saved)
        app.onNodeWithContentDescription("保存项目").performClick()
        // Reopened and saved again, the text must match character for character, so decoding and
        // re-encoding lose nothing.
        assertEquals(saved.readText(), answerSavePicker("again.json").readText())

        app.onNode(hasSetTextAction()).performTextInput("P9")
        app.onNodeWithText("新增测站").performClick()
        app.onNodeWithText("首页").performClick()
        app.onNodeWithText(samples[2].summary.projectName).performClick()
        // 保存并切换 opens the save picker before switching. The saved project holds P9 first, because
        // new stations come first.
        app.onNodeWithText("保存并切换").performClick()
        val switched = answerSavePicker("switched.json")
        assertEquals("P9", ProjectJsonCodec.decode(switched.readText()).stations.first().name)
        app.onNode(hasText(samples[2].summary.projectName) and hasNoClickAction()).assertExists()
    }

    @Test
    fun changedCalculationParameterReachesTheNextAdjustment() {
        loggedInSession(server)
        openSampleFromHome(1)
        app.onNodeWithText("我的").performClick()
        app.onNodeWithText("计算参数").performClick()
        // The first stepper is the unit weight error (2.5″ in this sample).
        app.onAllNodesWithText("+")[0].performClick()
        app.onNodeWithContentDescription("返回").performClick()
        app.onNodeWithText("计算").performClick()
        app.onNodeWithText("开始平差").performClick()
        // The run shows step 01 for 320 ms before it calls the guarded computation.
        app.mainClock.advanceTimeBy(400)

        val project = samples[1].project
        val scheme = project.calculationScheme()
        val changed = LocalAdjustmentEngine().compute(project, scheme.copy(unitWeightError = 2.6)).unitWeight
        // The 1e-4 tolerance makes sure the change shows in the four decimals the screen prints.
        // Without it, the wait below could pass on an unchanged value.
        assertNotEquals(LocalAdjustmentEngine().compute(project, scheme).unitWeight, changed, 1e-4)
        val shown = "单位权中误差: %.4f".format(changed)
        // The result arrives only after the run, so the text is waited for, up to ten seconds.
        app.waitForTextContaining(shown, timeoutMillis = 10_000)
    }

    @Test
    fun instrumentImportsFromSimulationAndDeviceOpenOnInputAndJoinRecents() {
        grantBluetoothPermissions(app.activity.application)
        val instrument = bluetoothOnWith(StubSurveyInstrument(brand = InstrumentBrand.Leica))

        // Runs one import from home: pick the brand, let receive supply the data, then parse and
        // import into the workspace, ending on the input screen.
        fun import(brand: InstrumentBrand, receive: () -> Unit) {
            app.onNodeWithText("首页").performClick()
            app.onNodeWithText("连接仪器").performClick()
            app.onNodeWithText(brand.title).performClick()
            receive()
            app.onNodeWithText("解析并导入录入区").performClick()
            app.onNodeWithText("导入当前工作区").performClick()
            app.onNodeWithText("数据来源").assertExists()
        }
        import(InstrumentBrand.Sokkia) { app.onNodeWithText("模拟仪器接收").performClick() }
        // The simulated Sokkia data must open with its station ST01 on input.
        shows("ST01")
        import(InstrumentBrand.Leica) {
            app.onNodeWithText("扫描设备").performClick()
            app.onNodeWithText(instrument.name).performClick()
            app.onNodeWithText("下载指令").performClick()
        }
        // The stub sends the Leica sample only after its download command, which 下载指令 writes.
        shows("测站1")
        app.onNodeWithText("首页").performClick()
        // Both imports join recents under names containing Instrument-, and exactly two such rows
        // must be clickable.
        app.onAllNodes(hasText("Instrument-", substring = true) and hasClickAction()).assertCountEquals(2)
    }
}
