/*
 * Maps a row position in the filtered station list to its lazy-list key. InputScreen's key
 * function takes originalIndex from the pair.
 */
package cn.torrotec.app.ui.input

import cn.torrotec.app.domain.model.RawStation

class StationItemKey(
    private val key: (Any) -> Any,
    private val items: List<Pair<Int, RawStation>>
) : (Int) -> Any {
    /**
     * The key is computed from the whole (originalIndex, station) pair. The index must fall within
     * items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
