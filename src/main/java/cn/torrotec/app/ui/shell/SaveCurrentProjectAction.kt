/*
 * A no-argument callback that starts saving the active project through saveCurrentProject, with a
 * launcher whose input is a String and whose result is a nullable Uri.
 */
package cn.torrotec.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class SaveCurrentProjectAction(
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val activeProject: MutableState<ActiveProject?>
) : () -> Unit {
    /**
     * activeProject is read when invoked, so the save path gets the latest project.
     */
    override fun invoke() {
        saveCurrentProject(saveLauncher, activeProject)
    }
}
