/*
 * Function object that returns null as the key for any item.
 */
package cz.quavimex.tv.ui.screens

object DefaultItemKey : (Any) -> Nothing? {
  override fun invoke(item: Any) = null
}
