/*
 * A deferred action that opens the document at a captured Uri as the active project. Its project
 * and Uri are fixed at construction; the recent store, Context and the shell's state holders go
 * with them to openProjectFromUri.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.data.file.RecentProjectRecord

/**
 * Unlike the URI handler, this captures project as a plain ActiveProject value. openProjectFromUri
 * therefore receives the project as it was when this callback was built, even if the active
 * project changed before invoke.
 */
internal class OpenProjectFromUriAction(
    private val project: ActiveProject,
    private val recentStore: RecentProjectStore,
    private val uri: Uri,
    private val context: Context,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>,
    private val activeProject: MutableState<ActiveProject?>
) : () -> Unit {
    override fun invoke() {
        // The holders go as baseline, result, scheme, which is not the order
        // ApplyRecentProjectAction uses for its own target, so each wrapper must be matched to its
        // own function's parameter list.
        openProjectFromUri(project, recentStore, uri, context, activeBaseline, activeResult, activeScheme, recentProjects, selectedDestination, activeProject)
    }
}
