/*
 * Shared helpers for the UI tests. Two rule chains either start an AdjustStubServer or register
 * ComponentActivity before the Compose rule launches anything. Other helpers register and log in
 * an account and save its session, set up Bluetooth through Robolectric shadows, and wait for node
 * text or the latest toast. The chains depend on RuleChain order: the outer ExternalResource's
 * before() runs ahead of the wrapped rule, and its after() runs once that rule has finished.
 */
package cn.torrotec.app.testing

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.toUserSession
import cn.torrotec.stubs.instrument.StubSurveyInstrument
import cn.torrotec.stubs.server.AdjustStubServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Shared set-up of the UI tests.

/**
 * [app] (a createAndroidComposeRule<MainActivity>()) inside the replacement [server], started and
 * named in `adjust.api.baseUrl` for the client; [setUp] runs once the server is up, before the app.
 */
fun serverAround(server: AdjustStubServer, app: TestRule, setUp: () -> Unit = {}): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Started here, before the inner rule launches the activity, so the address is already
            // set when the app starts.
            System.setProperty("adjust.api.baseUrl", server.start().baseUrl)
            setUp()
        }

        override fun after() {
            // Runs after the app rule has torn down.
            server.close()
            System.clearProperty("adjust.api.baseUrl")
        }
    }).around(app)

/**
 * [rule] (a createComposeRule()) with ComponentActivity registered before it launches it: the
 * merged manifest has none (ui-test-manifest is not merged). [setUp] runs first too.
 */
fun componentActivityAround(rule: TestRule, setUp: (Application) -> Unit = {}): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Added to the shadow package manager only if it is absent, so repeated set-ups do not
            // add it twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            setUp(app)
        }
    }).around(rule)

/** An account registered on [server] and logged in, its session saved where the app keeps it. */
fun loggedInSession(server: AdjustStubServer, username: String = "surveyor", password: String = "secret1"): UserSession {
    val client = AdjustApiClient(server.baseUrl)
    // The result is ignored: if the name is already registered, the login below still decides the
    // outcome.
    client.register(username, "$username@example.com", "", password, password)
    // The cast throws ClassCastException if the login fails, which fails the calling test.
    val session = (client.login(username, password) as ApiResult.Success).value.toUserSession()
    UserSessionStore(ApplicationProvider.getApplicationContext()).save(session)
    return session
}

/**
 * Grants both Bluetooth runtime permissions and fine location on the shadow application.
 */
fun grantBluetoothPermissions(app: Application) = shadowOf(app).grantPermissions(
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
)

/** Bluetooth on, with [instrument] found by a scan. */
fun bluetoothOnWith(instrument: StubSurveyInstrument): StubSurveyInstrument {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // The shadow adapter reports itself enabled before the instrument is installed on it.
    shadowOf(adapter).setEnabled(true)
    return instrument.also { it.install(adapter) }
}

/** Waits for a node whose whole text is [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a node whose text contains [text]. */
fun ComposeTestRule.waitForTextContaining(text: String, timeoutMillis: Long = 5_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Compares only the most recent toast, and only as an exact match; gives up after 5 s.
 */
fun ComposeTestRule.waitForToast(text: String) = waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
