package cz.quavimex.tv.ui.screens

class PersonalTabChartContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Gives the item's content type by index; a null result is passed on as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
