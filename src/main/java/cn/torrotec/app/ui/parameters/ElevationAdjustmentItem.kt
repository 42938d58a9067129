/*
 * Presents ElevationAdjustmentCard as a lazy list entry, callable only from a LazyItemScope,
 * forwarding the scheme and its change callback to the card as given.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.torrotec.app.domain.model.AdjustmentScheme

@Composable
internal fun LazyItemScope.ElevationAdjustmentItem(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit
) {
    ElevationAdjustmentCard(
        scheme = scheme,
        onSchemeChange = onSchemeChange
    )
}
