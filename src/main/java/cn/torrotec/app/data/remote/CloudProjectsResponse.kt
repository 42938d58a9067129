/*
 * Decodes a project list response, where a missing projects key yields an empty list.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CloudProjectsResponse(
    val projects: List<CloudProjectDto> = emptyList()
)
