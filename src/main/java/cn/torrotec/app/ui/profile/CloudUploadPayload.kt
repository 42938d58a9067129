package cn.torrotec.app.ui.profile

/**
 * CloudSyncPlan matches fileName ignoring case and compares contentHash, then byteSize, with the
 * remote values.
 */
data class CloudUploadPayload(
    val fileName: String,
    val projectJson: String,
    val byteSize: Long,
    val contentHash: String
)
