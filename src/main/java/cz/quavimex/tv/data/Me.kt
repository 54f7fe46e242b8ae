/*
 * Serializable account record; only displayName may be missing from input, and then it defaults to
 * null.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val role: String,
    val quotas: Quotas,
)
