/*
 * Walks account flows through the full app against a stub server. The first test registers, logs
 * out, fails one login and succeeds with the next. The second test resets a password through a
 * code read from the stub server, then edits the profile and changes the password. It logs in
 * again to see the edits, and finally sends feedback that the server must record. Fields are found
 * by their placeholder or current text, or by position for the password field. Reaching the main
 * page is detected by the settings icon.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.testing.MainThreadIo
import cn.torrotec.app.testing.serverAround
import cn.torrotec.app.testing.waitForTextContaining
import cn.torrotec.stubs.server.AdjustStubServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])
class ProfileAccountTest {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = serverAround(server, app)

    // A text field by its placeholder or its text.
    private fun field(text: String) = app.onNode(hasSetTextAction() and hasText(text))

    // Password fields show dots, so the login form's password is found by position.
    private fun passwordField() = app.onAllNodes(hasSetTextAction())[1]

    // Logged in: back on the main page, whose user card shows the account's contact line.
    private fun waitForLogin(contact: String) {
        // The settings icon exists only on the main page. Its appearance marks the end of the
        // login round trip, within 5 seconds.
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(contact).assertExists()
    }

    /**
     * Settings must be opened first, because the menu items are only in the tree after that.
     */
    private fun menu(item: String) {
        app.onNodeWithContentDescription("设置").performClick()
        app.onNodeWithText(item).performClick()
    }

    @Test
    fun registerLogoutAndLoginShowTheServersAnswers() {
        app.onNodeWithText("我的").performClick()
        app.onNodeWithText("云端文件管理").performClick()
        // Without a session, the cloud file page shows the login form instead.
        app.onNodeWithText("登录账号").assertExists()

        app.onNodeWithText("没有账号？注册新账号").performClick()
        field("用户名").performTextInput("surveyor")
        field("密码").performTextInput("secret1")
        field("确认密码").performTextInput("secret1")
        app.onNodeWithText("注册并登录").performClick()
        // A missing email is caught before any login happens. The form stays open for the email to
        // be added.
        app.onNodeWithText("请输入邮箱。").assertExists()
        field("邮箱（必填）").performTextInput("surveyor@example.com")
        app.onNodeWithText("注册并登录").performClick()
        waitForLogin("surveyor@example.com")

        menu("退出登录")
        // After logout, the user card falls back to its default name.
        app.onNodeWithText("iAdjust 用户").assertExists()
        menu("登录")
        // Only the password is typed here. The test relies on the login form already holding the
        // username.
        passwordField().performTextReplacement("wrong")
        app.onNodeWithText("登录").performClick()
        // The server rejects the wrong password, and its message is shown.
        app.waitForTextContaining("用户名或密码错误")
        passwordField().performTextReplacement("secret1")
        app.onNodeWithText("登录").performClick()
        waitForLogin("surveyor@example.com")
        app.onNodeWithText("版本与说明").performClick()
        app.onNodeWithText("版本 1.0").assertExists()
    }

    @Test
    fun resetPasswordEditProfileChangePasswordAndSendFeedback() {
        // The account is created directly through the API with an empty phone number before the
        // app is used.
        AdjustApiClient(server.baseUrl).register("alice", "alice@example.com", "", "pw-1", "pw-1")
        app.onNodeWithText("我的").performClick()
        menu("登录")
        app.onNodeWithText("忘记密码？").performClick()
        field("邮箱").performTextInput("alice@example.com")
        app.onNodeWithText("发送验证码").performClick()
        app.waitForTextContaining("验证码已发送")
        // The stub server exposes the code it issued for that email, so the test can complete the
        // reset.
        field("验证码").performTextInput(server.resetCode("alice@example.com")!!)
        field("新密码").performTextInput("pw-2")
        field("确认新密码").performTextInput("pw-2")
        app.onNodeWithText("确认重置").performClick()
        app.waitForTextContaining("密码已重置")
        app.onNodeWithText("已有账号？返回登录").performClick()
        field("用户名").performTextInput("alice")
        field("密码").performTextInput("pw-2")
        app.onNodeWithText("登录").performClick()
        waitForLogin("alice@example.com")

        menu("个人信息")
        // The profile's username field is found by its current value.
        field("alice").performTextReplacement("alice2")
        field("手机号（选填）").performTextInput("13900000000")
        app.onNodeWithText("保存个人信息").performClick()
        app.waitForTextContaining("个人信息已更新。")
        field("原密码").performTextInput("pw-2")
        field("新密码").performTextInput("pw-3")
        field("确认新密码").performTextInput("pw-3")
        app.onNodeWithText("确认修改").performClick()
        // The password change is made on the same page, after the profile has been saved.
        app.waitForTextContaining("密码已修改。")

        // The next login (with the new password) shows the edited profile.
        app.onNodeWithContentDescription("返回").performClick()
        menu("退出登录")
        menu("登录")
        // The username was changed, so login must use the new one.
        field("alice").performTextReplacement("alice2")
        passwordField().performTextReplacement("pw-3")
        app.onNodeWithText("登录").performClick()
        // Once a phone number is set, the contact line joins the email and the phone with a middle
        // dot.
        waitForLogin("alice@example.com · 13900000000")
        app.onNodeWithText("alice2").assertExists()

        menu("问题反馈")
        app.onNodeWithText("提交反馈").performClick()
        // Empty feedback is refused before anything is sent.
        app.onNodeWithText("请填写反馈内容。").assertExists()
        field("请描述您遇到的问题或建议...").performTextInput("导出报告缺少闭合差")
        app.onNodeWithText("提交反馈").performClick()
        app.waitForTextContaining("反馈已提交")
        // The check reads the server's stored feedback, not just the on-screen confirmation.
        assertTrue(server.feedback().any { it.content == "导出报告缺少闭合差" })
    }
}
