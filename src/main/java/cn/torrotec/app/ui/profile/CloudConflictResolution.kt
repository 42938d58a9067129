/*
 * Two conflict policies, each with user-facing text saying which side overwrites.
 */
package cn.torrotec.app.ui.profile

internal enum class CloudConflictResolution(val description: String) {
    LocalOverCloud("同名冲突文件将上传本地版本，直接覆盖云端。"),
    CloudOverLocal("同名冲突文件将下载云端版本，直接覆盖本地。")
}
