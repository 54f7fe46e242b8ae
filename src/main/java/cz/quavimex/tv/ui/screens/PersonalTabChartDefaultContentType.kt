package cz.quavimex.tv.ui.screens

object PersonalTabChartDefaultContentType : (Any?) -> Nothing? {
    /**
     * Always yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
