/*
 * Function object that returns null for every item it is given.
 */
package cz.quavimex.tv.ui.screens

object DefaultItemContentType : (Any) -> Nothing? {
  override fun invoke(item: Any) = null
}
