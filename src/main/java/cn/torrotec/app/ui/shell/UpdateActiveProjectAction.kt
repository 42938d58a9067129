/*
 * A callback that takes an observed RawProjectFile and passes it, with the active-project and
 * result holders, to updateActiveProject.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Only these two holders are captured, so the baseline, scheme and destination are never passed
 * along this path.
 */
internal class UpdateActiveProjectAction(
    private val activeProject: MutableState<ActiveProject?>,
    private val activeResult: MutableState<AdjustmentResult?>
) : (RawProjectFile) -> Unit {
    /**
     * Each observed file replaces the active project through updateActiveProject, which also
     * receives the result holder.
     */
    override fun invoke(observedProject: RawProjectFile) {
        updateActiveProject(activeProject, activeResult, observedProject)
    }
}
