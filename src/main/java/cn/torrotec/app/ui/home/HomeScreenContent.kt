/*
 * Supplies the lazy-list item shown when no local project exists: a placeholder card telling the
 * user that imported files appear here.
 */
package cn.torrotec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object HomeScreenContent {
    /**
     * Held in an object, so every use gets this one lambda instance.
     */
    internal val emptyRecentProjects: @Composable LazyItemScope.() -> Unit = {
        EmptyProjectCard(
            title = "暂无本地项目",
            detail = "通过导入打开 JSON、TXT、IN1、GSI 等文件后会显示在这里。"
        )
    }
}
