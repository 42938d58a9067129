/*
 * Shows the shared secondary header titled for local file management and forwards onBack.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composable

@Composable
internal fun LocalFilesPageHeader(onBack: () -> Unit) {
    SecondaryPageHeader("本地文件管理", onBack)
}
