/*
 * Runs once: after the app is idle it draws the activity's decor view into a bitmap of the same
 * size, writes it as PNG, and prints the server's address and the image path.
 */
package cn.torrotec.app.ui.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.torrotec.app.MainActivity
import cn.torrotec.app.testing.serverAround
import cn.torrotec.stubs.server.AdjustStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the replacement server from stubs/, the client pointed at it through
 * `adjust.api.baseUrl`, MainActivity under Robolectric, and a screenshot of the first screen in
 * target/start-screen.png. Not a test (its name keeps it out of a plain `mvn test`); run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val server = AdjustStubServer()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = serverAround(server, app)

    @Test
    fun start() {
        // Waiting for idle lets composition and layout finish, so the decor view has its size
        // before the bitmap is made.
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("API server: ${server.baseUrl}; first screen: ${file.absolutePath}")
    }
}
