package cn.torrotec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent makes AdjustApp the root of this activity's Compose UI.
        setContent {
            AdjustApp()
        }
    }
}
