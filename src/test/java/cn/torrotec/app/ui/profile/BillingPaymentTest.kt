/*
 * Runs the whole app against a stub server, with a free account already logged in at launch, and
 * walks through the plan purchase page. The test checks that the server quota and store
 * availability both load, and that the store subscription reports missing product details. It then
 * creates a manual monthly order and marks it paid. The plan upgrades only after the stub server
 * verifies that order. The order number read from the screen is what ties the on-screen order to
 * the server-side verification.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.torrotec.app.MainActivity
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.testing.MainThreadIo
import cn.torrotec.app.testing.loggedInSession
import cn.torrotec.app.testing.serverAround
import cn.torrotec.app.testing.waitForTextContaining
import cn.torrotec.stubs.server.AdjustStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp", instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])
class BillingPaymentTest {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()

    // A free user already logged in when the app starts. One calculation the saved session doesn't
    // know of shows when the plan page refreshes it.
    @get:Rule
    val rules: RuleChain = serverAround(server, app) {
        // This spends one calculation directly on the server after login, so the saved session
        // does not know about it. Of the 100 allowed, 99 should show once the page refreshes.
        AdjustApiClient(server.baseUrl).consumeCalculationQuota(loggedInSession(server, "payer", "pw-1").token)
    }

    @Test
    fun playIsUnavailableAndAManualOrderUpgradesThePlanOnceVerified() {
        app.onNodeWithText("我的").performClick()
        app.onNodeWithText("套餐购买").performClick()
        // Both answers are in: the server's quota and Play's (none under Robolectric).
        app.waitForTextContaining("剩余 99/100 次")
        app.waitForTextContaining("Google Play 暂不可用")
        app.onNodeWithText("50 元/月").assertExists()
        app.onNodeWithText("500 元").assertExists()
        app.onNodeWithText("Google Play 订阅").performClick()
        app.waitForTextContaining("商品信息未加载，请刷新后重试")

        app.onNodeWithText("扫码购买月租版").performClick()
        app.onNodeWithText("创建订单").performClick()
        app.waitForTextContaining("订单已创建")
        // The order number is the only text in the node containing PAY. single() fails if that
        // node holds more than one text.
        val orderNo = app.onNode(hasText("PAY", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        app.onNodeWithText("¥50.00").assertExists()
        app.onNodeWithContentDescription("支付宝收款码").assertExists()
        app.onNodeWithText("我已付款").performClick()
        app.waitForTextContaining("请等待管理员审核")
        app.onNodeWithText("刷新审核状态").performClick()
        // Refreshing before verification leaves the order waiting for review.
        app.waitForTextContaining("已提交付款确认，等待管理员审核。")

        // Verification happens on the stub server, not through the app. The next refresh picks it
        // up.
        server.verifyPayment(orderNo)
        app.onNodeWithText("刷新审核状态").performClick()
        app.waitForTextContaining("当前套餐：月租用户")
        app.onNodeWithText("关闭付款").performClick()
        app.onNodeWithText("月租用户").assertExists()
        // The monthly plan shows an unlimited quota.
        app.onNodeWithText("不限次").assertExists()
    }
}
