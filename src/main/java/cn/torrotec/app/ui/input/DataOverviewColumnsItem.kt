/*
 * Renders the stored column names as one lazy-list row.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DataOverviewColumnsItem(private val columns: List<String>) {
    @Composable
    fun LazyItemScope.Content() {
        // Item rows pass false here instead.
        DataTableRow(columns, true)
    }
}
