/*
 * Pairs a local file with the same-named cloud file when their contents differ.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.CloudProjectDto

internal data class CloudSyncConflict(
    val local: CloudUploadPayload,
    val remote: CloudProjectDto
)
