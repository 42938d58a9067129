/*
 * Returns lazy-list item content that draws SecondaryPageHeader with a fixed title and onBack.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun accountSettingsHeaderItem(
    onBack: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    SecondaryPageHeader("个人信息", onBack)
}
