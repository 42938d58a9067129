/*
 * Adapts LimitCard for use inside a lazy list item block, handing it the scheme and onSchemeChange
 * without alteration.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.torrotec.app.domain.model.AdjustmentScheme

@Composable
internal fun LazyItemScope.LimitItem(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit
) {
    LimitCard(
        scheme = scheme,
        onSchemeChange = onSchemeChange
    )
}
