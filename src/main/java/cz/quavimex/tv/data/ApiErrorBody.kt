/*
 * Kotlinx-serializable error payload with two required strings and an optional retry delay, which
 * decodes to null when absent.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String,
    val message: String,
    val retryAfterSeconds: Int? = null,
)
