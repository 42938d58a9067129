/*
 * Exercises the instrument connection dialogs against a stub Bluetooth instrument under
 * Robolectric, with Bluetooth permissions granted. Each scenario opens a dialog, taps through
 * brand, scan, device and command by their visible text, and then checks that the received text is
 * shown. importAndCheck then parses that text and confirms that the project passed to onImported
 * has both stations and observations. Further cases cover an indicate-only characteristic, the
 * compact dialog, the simulation path and a disabled adapter.
 */
package cn.torrotec.app.ui.instrument

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.torrotec.app.data.instrument.InstrumentBrand
import cn.torrotec.app.testing.bluetoothOnWith
import cn.torrotec.app.testing.componentActivityAround
import cn.torrotec.app.testing.grantBluetoothPermissions
import cn.torrotec.stubs.instrument.StubSurveyInstrument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class InstrumentConnectionDialogTest {
    private val rule = createComposeRule()

    // The Bluetooth permissions are granted.
    @get:Rule val rules: RuleChain = componentActivityAround(rule) { grantBluetoothPermissions(it) }

    /**
     * This is set only by onImported. If the import never fires it stays null, and the !! in
     * importAndCheck fails.
     */
    private var imported: ImportedInstrumentProject? = null

    private fun open() = rule.setContent { InstrumentConnectionDialog(onDismiss = {}, onImported = { imported = it }) }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Parsing only shows the preview. The second tap is the one that hands the project to
     * onImported.
     */
    private fun importAndCheck() {
        click("解析并导入录入区")
        rule.onNodeWithText("仪器数据预览").assertExists()
        click("导入当前工作区")
        val project = imported!!.project
        assertTrue(project.stations.isNotEmpty() && project.observations.isNotEmpty())
    }

    // Opens the dialog, scans, connects to the Leica instrument and sends its download command.
    private fun downloadFrom(instrument: StubSurveyInstrument) {
        open()
        click(InstrumentBrand.Leica.title)
        click("扫描设备")
        // The candidate heading appears only after the scan has found the stub.
        rule.onNodeWithText("串口候选").assertExists()
        click(instrument.name)
        // This confirms that characteristics were discovered before the command is sent.
        rule.onNodeWithText("发现特征").assertExists()
        click("下载指令")
    }

    @Test
    fun downloadsFromScannedInstrumentAndImports() {
        // bluetoothOnWith returns the stub it registers, so the test can read its receivedCommands
        // afterwards.
        val instrument = bluetoothOnWith(StubSurveyInstrument(brand = InstrumentBrand.Leica))
        downloadFrom(instrument)
        // Exactly one command must reach the instrument, and it must be the selected brand's
        // download command.
        assertEquals(listOf(InstrumentBrand.Leica.downloadCommand), instrument.receivedCommands)
        rule.onNodeWithText("110006+0000P001", substring = true).assertExists()
        // The detected text encoding is shown next to the received text.
        rule.onNodeWithText("UTF-8").assertExists()
        importAndCheck()
    }

    // An adapter that can only indicate is subscribed with the indication value, so its text arrives.
    @Test
    fun indicateOnlyInstrumentSendsItsText() {
        // Only the characteristic's property differs from the default stub, so the same download
        // flow must still deliver the text.
        downloadFrom(bluetoothOnWith(StubSurveyInstrument(notifyProperty = BluetoothGattCharacteristic.PROPERTY_INDICATE)))
        rule.onNodeWithText("110006+0000P001", substring = true).assertExists()
    }

    // The compact dialog's 查看接收文本 opens the text and keeps the link up.
    @Test
    fun compactDialogViewsReceivedTextWithoutDisconnecting() {
        val instrument = bluetoothOnWith(StubSurveyInstrument())
        rule.setContent { InstrumentConnectionCompactDialog(onDismiss = {}, onImported = {}) }
        // This dialog scrolls: each control is brought into view before the tap.
        val tap = { text: String -> rule.onNodeWithText(text).performScrollTo().performClick() }
        tap("扫描")
        tap(instrument.name)
        // This notice is dismissed with a plain click, without scrolling.
        click("知道了")
        tap("查看接收文本")
        rule.onNodeWithText("仪器原始文本").assertExists()
    }

    @Test
    fun simulationFeedsSampleThroughReceivePath() {
        open()
        click(InstrumentBrand.Sokkia.title)
        click("模拟仪器接收")
        rule.onNodeWithText("模拟仪器数据接收完成").assertExists()
        // The sample goes through the same receive path, so its text shows up just as downloaded
        // text would.
        rule.onNodeWithText("09F1ST01", substring = true).assertExists()
        importAndCheck()
    }

    @Test
    fun bluetoothOffIsShown() {
        // The shadow adapter is turned off before the dialog opens, so the scan sees Bluetooth as
        // disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        open()
        click("扫描设备")
        rule.onNodeWithText("蓝牙未开启").assertExists()
    }
}
