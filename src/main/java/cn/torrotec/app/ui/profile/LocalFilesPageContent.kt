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
    val items: List<CloudUploadPayload>,
    val tags: List<ExportedResultFile>,
    val title: String,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onRefresh: () -> Unit,
    val onSelectItem: (CloudUploadPayload) -> Unit,
    val onSelectTag: (ExportedResultFile) -> Unit,
    val onTitleChange: (ExportedResultFile) -> Unit,
    val content: (ExportedResultFile, String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Arguments pass by position, so swapping same-typed callbacks here still compiles but
        // fires the wrong handler.
        localFilesPageWithComposer(
            items,
            tags,
            title,
            onEdit,
            onDelete,
            onRefresh,
            onSelectItem,
            onSelectTag,
            onTitleChange,
            content,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            force,
        )
    }
}
