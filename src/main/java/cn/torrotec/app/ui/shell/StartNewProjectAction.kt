/*
 * A deferred action that starts a fresh project through createNewProject, passing the project,
 * baseline, scheme and result holders, the destination holder, Context and
 * pendingProjectReplacement.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Takes no argument. createNewProject gets Context and the captured holders, but this callback
 * passes it no recent-project store or recent list.
 */
internal class StartNewProjectAction(
    private val activeProject: MutableState<ActiveProject?>,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val pendingProjectReplacement: MutableState<(() -> Unit)?>,
    private val context: Context,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val selectedDestination: MutableState<AppDestination>
) : () -> Unit {
    override fun invoke() {
        // Holders are passed rather than values, so createNewProject can read and replace the
        // state current at invoke time; pendingProjectReplacement goes third, just before Context.
        createNewProject(activeProject, activeBaseline, pendingProjectReplacement, context, activeScheme, activeResult, selectedDestination)
    }
}
