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
    val icon: (String, RawProjectFile) -> Unit,
    val title: (String, RawProjectFile) -> Unit,
    val subtitle: (String, RawProjectFile) -> Unit,
    val payload: CloudUploadPayload?,
    val onUpload: () -> List<CloudUploadPayload>,
    val onDownload: () -> List<ExportedResultFile>,
    val onSelectPlan: (ExportedResultFile) -> Unit,
    val onResolveConflict: (ExportedResultFile, String) -> Unit,
    val onStatusChange: (ExportedResultFile) -> Uri,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onError: (Boolean) -> Unit,
    val onClose: () -> Unit,
    val progress: Int,
    val total: Int,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Forwarded by position. icon, title and subtitle share one function type, so a reorder
        // among them compiles but swaps their slots in the callee.
        profileScreenWithComposer(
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
