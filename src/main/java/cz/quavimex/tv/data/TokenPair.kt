/*
 * Serializable pair of access and refresh tokens with an expiresIn value.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * If decoded input has no tokenType, the default "Bearer" is used.
 */
@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val tokenType: String = "Bearer",
)
