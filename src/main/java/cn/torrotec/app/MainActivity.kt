/*
 * Activity that hosts the whole app as Compose content.
 */
package cn.torrotec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.torrotec.app.core.design.AdjustTheme
import cn.torrotec.app.ui.shell.AdjustApp

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The theme wraps the root screen so every screen below inherits its colors and text
            // styles.
            AdjustTheme {
                AdjustApp()
            }
        }
    }
}
