package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Personal playback defaults.
 *
 * `maxResolution` holds the resolution the user capped playback at, or null for no cap.
 */
@Serializable
data class AccountPreferences(
    val audioLanguage: String = "cs",
    val subtitleLanguage: String = "cs",
    val maxResolution: String? = null,
)
