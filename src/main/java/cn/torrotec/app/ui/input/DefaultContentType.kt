package cn.torrotec.app.ui.input

// Lazy list items carry no content type by default
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Null gives every item the same unset content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
