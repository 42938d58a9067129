/*
 * Captures the arguments of one local file page call: the project and export lists, the status
 * text, and the import, refresh, open, share, delete and rename callbacks. It replays them through
 * localFilesPageWithComposer when invoked with a Composer and flags. The lists are the ones held
 * at construction, so files loaded later need a new instance.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.data.file.ExportedResultFile
import kotlin.jvm.functions.Function2

/**
 * Holds one call's arguments so that call can be rerun later as a (Composer, Int) -> Unit
 * callback.
 */
internal class LocalFilesPageContent(
    val projects: List<CloudUploadPayload>,
    val exports: List<ExportedResultFile>,
    val status: String,
    val onImport: () -> Unit,
    val onBack: () -> Unit,
    val onRefresh: () -> Unit,
    val onOpenProject: (CloudUploadPayload) -> Unit,
    val onShareExport: (ExportedResultFile) -> Unit,
    val onDeleteExport: (ExportedResultFile) -> Unit,
    val onRenameExport: (ExportedResultFile, String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changedFlags are supplied at each invoke and follow the three stored flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments pass by position, so swapping same-typed callbacks here still compiles but
        // fires the wrong handler.
        localFilesPageWithComposer(
            projects,
            exports,
            status,
            onImport,
            onBack,
            onRefresh,
            onOpenProject,
            onShareExport,
            onDeleteExport,
            onRenameExport,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
    }
}
