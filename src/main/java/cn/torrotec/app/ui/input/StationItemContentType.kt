/*
 * Maps a row position in the filtered station list to a lazy-list content type, in the same way
 * StationItemKey maps it to a key.
 */
package cn.torrotec.app.ui.input

import cn.torrotec.app.domain.model.RawStation

class StationItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<Int, RawStation>>
) : (Int) -> Any? {
    /**
     * The content type is computed from the whole (originalIndex, station) pair. The index must
     * fall within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
