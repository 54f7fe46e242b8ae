/*
 * Function object that yields a null key for any item passed.
 */
package cz.quavimex.tv.ui.screens

object OtherDefaultItemKey : (Any) -> Nothing? {
  override fun invoke(item: Any) = null
}
