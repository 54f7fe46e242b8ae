/*
 * Holds one panel entry: its label, optional detail, selected and header flags, and select action.
 */
package cz.quavimex.tv.ui.components

data class PanelOption(
    val key: String,
    val label: String,
    val detail: String? = null,
    val selected: Boolean = false,
    val header: Boolean = false,
    val onSelect: () -> Unit = {},
)
