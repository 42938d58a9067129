/*
 * A no-argument callback that reopens one recent-project record: invoking it hands the record and
 * project fixed at construction, the recent store, Context and the shell's state holders to
 * applyRecentProject.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * project and record are fixed when this is constructed, and only the MutableState holders reflect
 * later changes. A callback built earlier still passes the older project to applyRecentProject.
 */
internal class ApplyRecentProjectAction(
    private val project: ActiveProject,
    private val recentStore: RecentProjectStore,
    private val record: RecentProjectRecord,
    private val context: Context,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>,
    private val activeProject: MutableState<ActiveProject?>
) : () -> Unit {
    override fun invoke() {
        // The order here differs from the constructor's: activeProject, activeScheme and
        // activeResult come before activeBaseline, so any reordering has to be checked against
        // applyRecentProject's parameter list rather than copied from the fields.
        applyRecentProject(project, recentStore, record, context, activeProject, activeScheme, activeResult, activeBaseline, recentProjects, selectedDestination)
    }
}
