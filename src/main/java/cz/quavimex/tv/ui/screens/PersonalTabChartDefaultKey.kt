package cz.quavimex.tv.ui.screens

object PersonalTabChartDefaultKey : (Any?) -> Nothing? {
    /**
     * Always yields null, for callers wanting no key for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
