/*
 * A callback given a SampleProjectEntry, which it forwards as the last argument to openProject
 * together with the recent store and the shell's state holders, including
 * pendingProjectReplacement.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Opens a sample entry through openProject. Unlike the URI and recent-project paths, it holds no
 * Context, so openProject gets no Context from this callback.
 */
internal class SampleProjectOpener(
    private val activeProject: MutableState<ActiveProject?>,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val pendingProjectReplacement: MutableState<(() -> Unit)?>,
    private val recentStore: RecentProjectStore,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>
) : (SampleProjectEntry) -> Unit {
    override fun invoke(entry: SampleProjectEntry) {
        // All eight captured values go in constructor order, then the entry; because holders are
        // passed rather than their values, openProject sees the active project and baseline as
        // they are when the sample is picked.
        openProject(activeProject, activeBaseline, pendingProjectReplacement, recentStore, activeScheme, activeResult, recentProjects, selectedDestination, entry)
    }
}
