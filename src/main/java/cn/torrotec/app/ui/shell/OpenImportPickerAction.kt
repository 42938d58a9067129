/*
 * No-argument callback that hands the stored document launcher to openImportPicker each time it is
 * called.
 */
package cn.torrotec.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenImportPickerAction(
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = openImportPicker(openLauncher)
}
