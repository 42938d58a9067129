package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

/**
 * Keeps every argument of one cloud sync section call so it can be rerun as a (Composer, Int) ->
 * Unit callback.
 */
class CloudSyncSectionRecomposer(
    val items: List<*>,
    val tags: List<*>,
    val title: String,
    val payload: CloudUploadPayload,
    val onUpload: () -> Unit,
    val onDownload: () -> Unit,
    val onCancel: () -> Unit,
    val onSelectPlan: (Any?) -> Unit,
    val onConfirm: () -> Unit,
    val onRetry: () -> Unit,
    val onResolve: (Any?) -> Unit,
    val plan: CloudSyncPlan?,
    val resolution: CloudConflictResolution,
    val onDismiss: (Any?) -> Unit,
    val onClose: () -> Unit,
    val content: @Composable () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Order must follow the callee's parameters exactly: the six () -> Unit and three (Any?)
        // -> Unit callbacks still compile if swapped. changed, changed1 and defaults go through
        // untouched, ahead of composer and force.
        recomposeCloudSyncSection(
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
