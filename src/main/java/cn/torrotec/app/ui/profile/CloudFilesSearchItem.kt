/*
 * Shows the search field as a lazy-list item bound to a caller-owned keywordState. Each keystroke
 * is written into that state, so the keyword can be read wherever the state is shared.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.torrotec.app.core.design.ADFormTextField

internal class CloudFilesSearchItem(
    private val keywordState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val keyword = keywordState.value
        ADFormTextField(
            value = keyword,
            onValueChange = remember { { text: String -> keywordState.value = text } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "搜索本地或云端文件名",
        )
    }
}
