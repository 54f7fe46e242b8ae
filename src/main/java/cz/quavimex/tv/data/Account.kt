package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** One saved login: the user's id, a display label and the session tokens. */
@Serializable
data class Account(
    val userId: String,
    val label: String,
    val accessToken: String,
    val refreshToken: String,
)
