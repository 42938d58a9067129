/*
 * Returns the payload list from the supplied builder, invoking it once.
 */
package cn.torrotec.app.ui.profile

internal fun collectUploadPayloads(
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
): List<CloudUploadPayload> = buildCloudUploadPayloads()
