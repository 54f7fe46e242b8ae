/*
 * Suspending contract returning a StreamLink for an ident, sessionId and renewal flag.
 */
package cz.quavimex.tv.data

interface StreamLinkSource {
    suspend fun streamLink(ident: String, sessionId: String, renewal: Boolean): StreamLink
}
