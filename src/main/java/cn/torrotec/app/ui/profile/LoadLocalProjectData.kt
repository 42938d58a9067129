/*
 * Turns a cloud project record into a project file through the API client's decoder; null means
 * nothing could be decoded.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.domain.model.RawProjectFile

internal fun loadLocalProjectData(
    apiClient: AdjustApiClient,
    project: CloudProjectDto,
): RawProjectFile? = apiClient.decodeCloudProjectData(project)
