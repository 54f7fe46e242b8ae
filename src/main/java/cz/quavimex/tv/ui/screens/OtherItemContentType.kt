/*
 * Looks up the item at an index and returns the content type that contentType gives for it.
 */
package cz.quavimex.tv.ui.screens

class OtherItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
