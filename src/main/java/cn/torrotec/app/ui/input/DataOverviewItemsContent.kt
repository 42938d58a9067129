/*
 * Renders the string row at the given index as one lazy-list row.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DataOverviewItemsContent(private val items: List<List<String>>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val row = items[index]
        DataTableRow(row, false)
    }
}
