/*
 * Serializable url for an ident, expiresAt kept as text; sizeBytes may be absent.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class StreamLink(
    val ident: String,
    val url: String,
    val expiresAt: String,
    val sizeBytes: Long? = null,
)
