/*
 * Maps a table row position to a content type by handing that row's cells to contentType.
 */
package cn.torrotec.app.ui.input

internal class DataOverviewRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<List<String>>
) : Function1<Int, Any?> {
    /**
     * Same lookup as the key function, but feeds contentType; index must stay in range.
     */
    override operator fun invoke(index: Int): Any? = contentType(this.items[index])
}
