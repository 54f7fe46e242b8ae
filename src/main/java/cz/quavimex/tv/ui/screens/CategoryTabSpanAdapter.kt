/*
 * Adapts a per-item span function into the index-based span lookup a lazy grid uses, reading each
 * item from the captured list.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CategoryTabSpanAdapter(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is handed through unchanged, and only the index is replaced by its item.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
