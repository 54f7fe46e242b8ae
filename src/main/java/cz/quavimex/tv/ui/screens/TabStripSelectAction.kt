/*
 * Click handler that calls onSelect with the stored tab index.
 */
package cz.quavimex.tv.ui.screens

internal class TabStripSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
