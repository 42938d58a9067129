/*
 * Places MeasurementErrorCard inside lazy list item content; the LazyItemScope receiver restricts
 * where it can be called, and both arguments go through unchanged.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.torrotec.app.domain.model.AdjustmentScheme

@Composable
internal fun LazyItemScope.MeasurementErrorItem(
    scheme: AdjustmentScheme,
    onSchemeChange: (AdjustmentScheme) -> Unit
) {
    MeasurementErrorCard(
        scheme = scheme,
        onSchemeChange = onSchemeChange
    )
}
