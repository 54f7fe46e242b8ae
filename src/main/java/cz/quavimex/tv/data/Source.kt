/*
 * Serializable record of one source file with its parsed attributes.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class Source(
    val ident: String,
    val filename: String,
    val sizeBytes: Long,
    val score: Double,
    val attributes: ParsedAttributes,
    val verified: Boolean,
    val lastSeenAt: String,
)
