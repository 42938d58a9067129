/*
 * Receives the Uri of a document the user opened and passes it, with Context, the recent store and
 * the shell's state holders, to handleOpenedDocument. pendingProjectReplacement is among the
 * holders, so handleOpenedDocument can read or set a deferred project switch through this path.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * Forwards an opened document URI and the shell state to handleOpenedDocument. It carries no cloud
 * cache store or parameter-screen flag, so handleOpenedDocument gets neither from this path.
 */
internal class OpenedDocumentHandler(
    private val context: Context,
    private val activeProject: MutableState<ActiveProject?>,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val pendingProjectReplacement: MutableState<(() -> Unit)?>,
    private val recentStore: RecentProjectStore,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>
) : (Uri) -> Unit {
    /**
     * Every call reads the holders' current values, and nothing is cached between calls.
     */
    override fun invoke(uri: Uri) {
        // Context leads and the Uri comes last, whereas OpenProjectFromUriAction leads with the
        // project and puts its uri third; the two calls reach different functions and are not
        // interchangeable.
        handleOpenedDocument(context, activeProject, activeBaseline, pendingProjectReplacement, recentStore, activeScheme, activeResult, recentProjects, selectedDestination, uri)
    }
}
