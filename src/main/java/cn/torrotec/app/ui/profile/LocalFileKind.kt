/*
 * Two kinds of local files: projects and exports.
 */
package cn.torrotec.app.ui.profile

internal enum class LocalFileKind {
    Projects,
    Exports
}
