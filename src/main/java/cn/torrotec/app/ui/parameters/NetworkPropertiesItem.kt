/*
 * Wraps NetworkPropertiesCard as a lazy list item, passing it the whole RawProjectFile and
 * onProjectChange rather than an AdjustmentScheme as the sibling items do.
 */
package cn.torrotec.app.ui.parameters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.torrotec.app.domain.model.RawProjectFile

@Composable
internal fun LazyItemScope.NetworkPropertiesItem(
    project: RawProjectFile,
    onProjectChange: (RawProjectFile) -> Unit
) {
    NetworkPropertiesCard(
        project = project,
        onProjectChange = onProjectChange
    )
}
