package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** Body of `POST /auth/refresh` and `POST /auth/logout`. */
@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
