package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.data.remote.CloudProjectDto
import kotlin.jvm.functions.Function2

/**
 * Keeps every argument of one cloud file page call so it can be rerun as a (Composer, Int) ->
 * Unit callback.
 */
internal class CloudFilesPageContent(
    val items: List<CloudProjectDto>,
    val tags: List<CloudUploadPayload>,
    val title: String,
    val payload: CloudUploadPayload?,
    val onUpload: () -> Unit,
    val onDownload: () -> Unit,
    val onCancel: () -> Unit,
    val onSelectPlan: (CloudProjectDto) -> Unit,
    val onConfirm: () -> Unit,
    val onRetry: () -> Unit,
    val onResolve: (CloudUploadPayload) -> Unit,
    val plan: CloudSyncPlan?,
    val resolution: CloudConflictResolution,
    val onDismiss: (CloudConflictResolution) -> Unit,
    val onClose: () -> Unit,
    val content: (CloudSyncPlan, CloudConflictResolution) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Order must follow the callee's parameters exactly: the six () -> Unit callbacks still
        // compile if swapped. changed, changed1 and defaults go through untouched, ahead of
        // composer and force.
        cloudFilesPageWithComposer(
            items,
            tags,
            title,
            payload,
            onUpload,
            onDownload,
            onCancel,
            onSelectPlan,
            onConfirm,
            onRetry,
            onResolve,
            plan,
            resolution,
            onDismiss,
            onClose,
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
