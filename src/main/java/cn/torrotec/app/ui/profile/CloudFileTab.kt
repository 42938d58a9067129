/*
 * Two tabs for cloud files: the remote list or the local list.
 */
package cn.torrotec.app.ui.profile

internal enum class CloudFileTab {
    Remote,
    Local
}
