/*
 * Shows a full-width text field in a lazy list item that reads and writes a keyword state the
 * caller supplies.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.torrotec.app.core.design.ADFormTextField

/**
 * The caller owns the state, so it sees each edit made here.
 */
internal class LocalFilesSearchItem(
    private val keyword: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The remembered setter keeps one lambda instance across recompositions.
        ADFormTextField(
            keyword.value,
            remember { { it: String -> keyword.value = it } },
            Modifier.fillMaxWidth(),
            "搜索文件名",
        )
    }
}
