/*
 * Stores the full argument list of a profileScreenWithComposer call as vals and forwards it
 * unchanged each time the object is called as a (Composer, Int) -> Unit. The captured fields are
 * fixed at construction, so every replay uses identical callbacks, payload, signals and modifier.
 * Only the composer and the trailing flag Int come from whoever invokes it.
 */
package cn.torrotec.app.ui.profile

import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.data.file.ExportedResultFile
import cn.torrotec.app.domain.model.RawProjectFile
import kotlin.jvm.functions.Function2

/**
 * Captures one ProfileScreen early-return call for replay as a (Composer, Int) -> Unit; its
 * fields mirror ProfileScreenContent.
 */
class ProfileScreenEarlyReturnContent(
    val onOpenCloudProject: (String, RawProjectFile) -> Unit,
    val onOpenLocalProject: (String, RawProjectFile) -> Unit,
    val onPersistCloudProject: (String, RawProjectFile) -> Unit,
    val currentCloudUpload: CloudUploadPayload?,
    val buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    val exportFiles: () -> List<ExportedResultFile>,
    val onDeleteExport: (ExportedResultFile) -> Unit,
    val onRenameExport: (ExportedResultFile, String) -> Unit,
    val uriFor: (ExportedResultFile) -> Uri,
    val onImportProject: () -> Unit,
    val onOpenParameters: () -> Unit,
    val onSecondaryPageChange: (Boolean) -> Unit,
    val onBackToInput: () -> Unit,
    val openCloudFilesSignal: Int,
    val openLocalFilesSignal: Int,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The call ends with the three stored Ints changed, changed1 and defaults, followed by the
     * caller's composer and changedFlags. All five are Int, so their relative order is also
     * unchecked by the compiler and must match the callee's parameter list exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Forwarded by position. onOpenCloudProject, onOpenLocalProject and onPersistCloudProject
        // share one function type, so a reorder among them compiles but swaps their slots in the callee.
        profileScreenWithComposer(
            onOpenCloudProject,
            onOpenLocalProject,
            onPersistCloudProject,
            currentCloudUpload,
            buildCloudUploadPayloads,
            exportFiles,
            onDeleteExport,
            onRenameExport,
            uriFor,
            onImportProject,
            onOpenParameters,
            onSecondaryPageChange,
            onBackToInput,
            openCloudFilesSignal,
            openLocalFilesSignal,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
    }
}
