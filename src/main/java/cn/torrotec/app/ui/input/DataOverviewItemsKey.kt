/*
 * Supplies a one-argument function that returns null for any item.
 */
package cn.torrotec.app.ui.input

internal object DataOverviewItemsKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
