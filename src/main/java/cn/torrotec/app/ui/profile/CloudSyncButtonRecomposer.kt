package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

/**
 * Shares its field list with CloudSyncButtonEarlyRecomposer; only the replayed function differs,
 * so a parameter change is needed in both.
 */
class CloudSyncButtonRecomposer(
    val icon: @Composable () -> Unit,
    val title: @Composable () -> Unit,
    val subtitle: @Composable () -> Unit,
    val payload: CloudUploadPayload,
    val onUpload: () -> Unit,
    val onDownload: () -> Unit,
    val onSelectPlan: (Any?) -> Unit,
    val onResolveConflict: (Any?, Any?) -> Unit,
    val onStatusChange: (Any?) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onError: (Any?) -> Unit,
    val onClose: () -> Unit,
    val progress: Int,
    val total: Int,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // progress and total are both Int and sit just before modifier. Like the same-typed
        // callbacks, swapping them compiles silently, so keep the callee's order.
        recomposeCloudSyncButton(
            icon,
            title,
            subtitle,
            payload,
            onUpload,
            onDownload,
            onSelectPlan,
            onResolveConflict,
            onStatusChange,
            onConfirm,
            onCancel,
            onError,
            onClose,
            progress,
            total,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            force,
        )
    }
}
