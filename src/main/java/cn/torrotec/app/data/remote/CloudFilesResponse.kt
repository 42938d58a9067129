/*
 * Serializable reply listing cloud projects; an absent list decodes as empty.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CloudFilesResponse(
    val files: List<CloudProjectDto> = emptyList(),
)
