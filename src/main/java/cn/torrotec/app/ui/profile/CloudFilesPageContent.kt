/*
 * Captures the arguments of one cloud file page call, including both project lists, the status
 * text, the pending sync plan with its conflict choice, and every callback. It replays them
 * through cloudFilesPageWithComposer when invoked with a Composer and flags. Nothing is read again
 * after construction, so a refreshed list or a new pending plan needs a fresh instance.
 * pendingSyncPlan and currentProjectUpload may be null; conflictResolution always holds a value.
 */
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
    val remoteProjects: List<CloudProjectDto>,
    val localProjects: List<CloudUploadPayload>,
    val status: String,
    val currentProjectUpload: CloudUploadPayload?,
    val onUploadCurrent: () -> Unit,
    val onPullAll: () -> Unit,
    val onBack: () -> Unit,
    val onOpenProject: (CloudProjectDto) -> Unit,
    val onSync: () -> Unit,
    val onRefresh: () -> Unit,
    val onUploadLocalProject: (CloudUploadPayload) -> Unit,
    val pendingSyncPlan: CloudSyncPlan?,
    val conflictResolution: CloudConflictResolution,
    val onConflictResolutionChange: (CloudConflictResolution) -> Unit,
    val onDismissSyncPlan: () -> Unit,
    val onConfirmSync: (CloudSyncPlan, CloudConflictResolution) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * invoke may run many times. Each run passes the same captured values together with that
     * call's composer and flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Order must follow the callee's parameters exactly: the six () -> Unit callbacks still
        // compile if swapped. changed, changed1 and defaults go through untouched, ahead of
        // composer and changedFlags.
        cloudFilesPageWithComposer(
            remoteProjects,
            localProjects,
            status,
            currentProjectUpload,
            onUploadCurrent,
            onPullAll,
            onBack,
            onOpenProject,
            onSync,
            onRefresh,
            onUploadLocalProject,
            pendingSyncPlan,
            conflictResolution,
            onConflictResolutionChange,
            onDismissSyncPlan,
            onConfirmSync,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags,
        )
    }
}
