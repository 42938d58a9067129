/*
 * Suspending wrapper returning the list the given builder function produces.
 */
package cn.torrotec.app.ui.profile

suspend fun buildProjectUploads(buildCloudUploadPayloads: () -> List<CloudUploadPayload>): List<CloudUploadPayload> {
        return buildCloudUploadPayloads()
}
