/*
 * Maps an overview table row position to a lazy-list key computed from that row's cells.
 */
package cn.torrotec.app.ui.input

internal class DataOverviewRowKey(
    private val key: (Any) -> Any?,
    private val items: List<List<String>>
) : Function1<Int, Any?> {
    /**
     * Looks up items[index]; an index outside 0 until items.size throws.
     */
    override operator fun invoke(index: Int): Any? = key(this.items[index])
}
