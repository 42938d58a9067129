/*
 * Shows the cloud-files page header as a lazy-list item, passing a fixed title and onBack to
 * SecondaryPageHeader.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CloudFilesHeaderItem(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SecondaryPageHeader("云端文件管理", onBack)
    }
}
