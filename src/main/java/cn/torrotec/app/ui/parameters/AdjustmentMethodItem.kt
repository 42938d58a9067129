/*
 * Wraps AdjustmentMethodCard as a lazy list item: the LazyItemScope receiver allows calls only
 * inside item content, and both arguments pass through unchanged.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.torrotec.app.domain.model.AdjustmentScheme

@Composable
internal fun LazyItemScope.AdjustmentMethodItem(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit
) {
    AdjustmentMethodCard(
        scheme = scheme,
        onSchemeChange = onSchemeChange
    )
}
