/*
 * A no-argument callback that opens the document picker through openImportPicker, the same path
 * LaunchImportPickerAction takes.
 */
package cn.torrotec.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * The launcher's input is a String array, and its result is a Uri.
 */
internal class OpenProjectFileAction(
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        openImportPicker(openLauncher)
    }
}
