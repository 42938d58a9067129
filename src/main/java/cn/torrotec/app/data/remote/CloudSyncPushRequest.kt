/*
 * Bundles a list of project upload requests into one serializable object under the key files.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CloudSyncPushRequest(
    val files: List<CloudProjectUploadRequest>,
)
