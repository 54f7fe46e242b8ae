package cz.quavimex.tv.ui.screens

class PersonalTabChartKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a list index to a key made from the chart; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
