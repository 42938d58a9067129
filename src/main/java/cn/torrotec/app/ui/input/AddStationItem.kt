/*
 * Renders one lazy-list item as an add card that is enabled only while a project exists; its
 * action passes the project, change callback and shared expanded-index and search states to
 * addStationInline.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.RawProjectFile

internal class AddStationItem(
    private val project: RawProjectFile?,
    private val onProjectChange: (RawProjectFile) -> Unit,
    private val expandedStationIndex: MutableState<Int?>,
    private val stationSearch: MutableState<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The composable lambda is cast to a plain (Composer, Int) function so it can run directly
     * with the composer this item receives.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) = (@Composable {
        InlineAddCard(
            title = "新增测站",
            description = "直接在测站卡片中录入点号、类型、坐标和观测",
            enabled = project != null
        ) { addStationInline(project, onProjectChange, expandedStationIndex, stationSearch) }
    } as (Composer, Int) -> Unit)(composer, 0)
}
