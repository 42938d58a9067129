/*
 * Adapts importInstrumentProject to a callback that takes only an ImportedInstrumentProject,
 * supplying everything else from values captured at construction. It is the only one of these
 * shell callbacks that carries both the cloud cache store and the connector's visibility flag, so
 * it is the only path that gives importInstrumentProject either. pendingProjectReplacement travels
 * as a holder too, so importInstrumentProject can both read and set the deferred action.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.CloudProjectCacheStore
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.RecentProjectStore
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.ui.instrument.ImportedInstrumentProject

/**
 * Holds the shell's state holders, stores and Context so that importInstrumentProject can run from a
 * plain callback that takes only the imported instrument project.
 */
internal class InstrumentImportHandler(
    private val activeProject: MutableState<ActiveProject?>,
    private val activeBaseline: MutableState<RawProjectFile?>,
    private val activeResult: MutableState<AdjustmentResult?>,
    private val recentStore: RecentProjectStore,
    private val cloudCacheStore: CloudProjectCacheStore,
    private val context: Context,
    private val activeScheme: MutableState<AdjustmentScheme>,
    private val recentProjects: MutableState<List<RecentProjectRecord>>,
    private val selectedDestination: MutableState<AppDestination>,
    private val showInstrumentConnector: MutableState<Boolean>,
    private val pendingProjectReplacement: MutableState<(() -> Unit)?>
) : (ImportedInstrumentProject) -> Unit {
    /**
     * The MutableState holders are captured rather than their values, so importInstrumentProject sees
     * the state as it is when the import arrives.
     */
    override fun invoke(instrumentProject: ImportedInstrumentProject) {
        // The imported project goes last, after all eleven captured values; their order is not the
        // constructor's, so adding a parameter means matching importInstrumentProject's list, not
        // the field list.
        importInstrumentProject(activeProject, activeBaseline, pendingProjectReplacement, recentStore, cloudCacheStore, context, activeScheme, activeResult, recentProjects, selectedDestination, showInstrumentConnector, instrumentProject)
    }
}
