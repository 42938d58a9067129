/*
 * Sorts local and cloud project files into a sync plan by file name, ignoring case. Local-only
 * JSON files go to upload, cloud-only files go to download, and same-named pairs either match or
 * conflict. make builds the plan in one pass over the local files. It tries the content hash first
 * and falls back to comparing the decoded projects, which can mean downloading the cloud copy with
 * the token.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto

internal data class CloudSyncPlan(
    val uploadOnly: List<CloudUploadPayload>,
    val downloadOnly: List<CloudProjectDto>,
    val conflicts: List<CloudSyncConflict>,
    val skippedLocalFiles: List<CloudUploadPayload>,
    val matchedSameCount: Int
) {
    /**
     * Skipped and matched files don't count, so a plan holding only those needs no action.
     */
    val hasChanges: Boolean
        get() = uploadOnly.isNotEmpty() || downloadOnly.isNotEmpty() || conflicts.isNotEmpty()

    companion object {
        // Each local file lands in exactly one of skippedLocalFiles, uploadOnly, conflicts or
        // matchedSameCount.
        fun make(
            localFiles: List<CloudUploadPayload>,
            remoteFiles: List<CloudProjectDto>,
            apiClient: AdjustApiClient,
            token: String
        ): CloudSyncPlan {
            // If two remote names differ only by case, associateBy keeps the last one, so only
            // that one can match.
            val remoteByName = remoteFiles.associateBy { fileNameOrFallback(it).lowercase() }
            val localNames = localFiles.map { it.fileName.lowercase() }.toSet()
            val uploadOnly = mutableListOf<CloudUploadPayload>()
            // localNames includes non-JSON files, so a remote file named like a skipped local file
            // is neither downloaded nor compared.
            val downloadOnly = remoteFiles.filter { fileNameOrFallback(it).lowercase() !in localNames }
            val conflicts = mutableListOf<CloudSyncConflict>()
            val skippedLocalFiles = mutableListOf<CloudUploadPayload>()
            var matchedSameCount = 0

            localFiles.forEach { localFile ->
                if (!localFile.fileName.endsWith(".json", ignoreCase = true)) {
                    skippedLocalFiles += localFile
                    return@forEach
                }
                val remote = remoteByName[localFile.fileName.lowercase()]
                if (remote == null) {
                    uploadOnly += localFile
                    return@forEach
                }
                val remoteHash = remote.contentHash
                // A matching hash avoids comparing the decoded projects; a matching size proves
                // nothing, since an edit can keep the byte count.
                val sameHash = remoteHash.isNotBlank() && remoteHash == localFile.contentHash
                // Example: local hash "abc" against remote "abd" falls through to decoding, and so
                // does any blank remote hash.
                val sameContent = sameHash || remoteContentMatchesLocal(
                    remote = remote,
                    local = localFile,
                    apiClient = apiClient,
                    token = token
                )
                if (sameContent) {
                    matchedSameCount += 1
                } else {
                    conflicts += CloudSyncConflict(localFile, remote)
                }
            }

            return CloudSyncPlan(
                uploadOnly = uploadOnly,
                downloadOnly = downloadOnly,
                conflicts = conflicts,
                skippedLocalFiles = skippedLocalFiles,
                matchedSameCount = matchedSameCount
            )
        }

        private fun remoteContentMatchesLocal(
            remote: CloudProjectDto,
            local: CloudUploadPayload,
            apiClient: AdjustApiClient,
            token: String
        ): Boolean {
            // A local file that fails to decode counts as different, so it becomes a conflict.
            val localProject = decodeProject(local) ?: return false
            // Uses the data carried in the listing when it decodes, otherwise downloads by idText;
            // a failed download yields a conflict, not an error.
            val remoteProject = apiClient.decodeCloudProjectData(remote)
                ?: when (val downloaded = apiClient.downloadCloudProject(token, remote.idText)) {
                    is ApiResult.Success -> downloaded.value
                    is ApiResult.Failure -> return false
                }
            return localProject == remoteProject
        }
    }
}
