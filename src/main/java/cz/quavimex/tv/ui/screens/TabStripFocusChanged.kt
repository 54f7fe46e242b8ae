/*
 * Calls onSelect with its stored index whenever the reported focus state is focused.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.ui.focus.FocusState

internal class TabStripFocusChanged(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) onSelect(index)
    }
}
