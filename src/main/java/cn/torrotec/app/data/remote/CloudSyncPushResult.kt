/*
 * Holds the result of a cloud sync push; any field missing when decoding defaults to failure or an
 * empty list.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CloudSyncPushResult(
    val success: Boolean = false,
    val files: List<CloudProjectDto> = emptyList(),
    val conflicts: List<CloudSyncIssue> = emptyList(),
    val errors: List<CloudSyncIssue> = emptyList(),
)
