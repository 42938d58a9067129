/*
 * A no-argument callback that opens the import picker by handing its launcher to openImportPicker.
 */
package cn.torrotec.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Uses the same delegate as OpenImportPickerAction, with its own launcher instance.
 */
internal class LaunchImportPickerAction(
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = openImportPicker(openLauncher)
}
