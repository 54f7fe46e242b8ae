/*
 * Looks up the item at an index and returns the key computed for it, which may be null.
 */
package cz.quavimex.tv.ui.screens

class OtherItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = key(items[index])
}
