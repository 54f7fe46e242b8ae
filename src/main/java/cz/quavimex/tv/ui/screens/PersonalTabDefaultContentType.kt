/*
 * Returns null as the content type for any item passed in.
 */
package cz.quavimex.tv.ui.screens

internal object PersonalTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
