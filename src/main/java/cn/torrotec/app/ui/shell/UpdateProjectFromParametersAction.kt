/*
 * A callback that takes a RawProjectFile and passes it, with the active-project and result
 * holders, to updateActiveProject.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Captures the same two holders as UpdateActiveProjectAction and nothing else.
 */
internal class UpdateProjectFromParametersAction(
    private val activeProject: MutableState<ActiveProject?>,
    private val activeResult: MutableState<AdjustmentResult?>
) : (RawProjectFile) -> Unit {
    /**
     * Forwards the same way as UpdateActiveProjectAction, so changing only one makes the two update
     * paths differ.
     */
    override fun invoke(file: RawProjectFile) {
        updateActiveProject(activeProject, activeResult, file)
    }
}
