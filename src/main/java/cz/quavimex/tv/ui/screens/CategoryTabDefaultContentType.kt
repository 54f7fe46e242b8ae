package cz.quavimex.tv.ui.screens

object CategoryTabDefaultContentType : (Any?) -> Nothing? {
    /**
     * Always yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
