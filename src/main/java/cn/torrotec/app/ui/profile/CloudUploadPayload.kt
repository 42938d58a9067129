package cn.torrotec.app.ui.profile

/**
 * CloudSyncPlan matches fileName ignoring case and compares contentHash with the remote value,
 * then the decoded projects.
 */
data class CloudUploadPayload(
    val fileName: String,
    val projectJson: String,
    val byteSize: Long,
    val contentHash: String
)
