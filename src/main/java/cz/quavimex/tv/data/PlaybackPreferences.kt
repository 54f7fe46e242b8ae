/*
 * Holds playback defaults as strings where "auto" means no preference, and converts them three
 * ways: into a picker preference, into an account record, and back from an account record merged
 * with the current local value.
 */
package cz.quavimex.tv.data

import cz.quavimex.tv.player.VariantPicker
import kotlinx.serialization.Serializable

/** User playback defaults. `auto`/`off` mean "no preference" for that axis. */
@Serializable
data class PlaybackPreferences(
    val subtitles: String = AUTO,   // "auto" | "off" | <lang>
    val audio: String = AUTO,       // "auto" | <lang>
    val maxResolution: String = AUTO, // "auto" | <resolution>
) {
    val maxResolutionOrNull: String? get() = if (maxResolution == AUTO) null else maxResolution
    val audioOrNull: String? get() = if (audio == AUTO) null else audio
    /**
     * Both "auto" and "off" yield null, so the picker cannot tell them apart.
     */
    val subtitlesOrNull: String?
        get() = if (subtitles == AUTO || subtitles == OFF) null else subtitles

    fun toVariantPreference() = VariantPicker.Preference(
        maxResolutionOrNull,
        audioOrNull,
        subtitlesOrNull,
    )

    /**
     * Null values fall back to concrete ones; for example, subtitles "off" becomes
     * subtitleLanguage "cs".
     */
    fun toAccount() = AccountPreferences(
        audioLanguage = audioOrNull ?: ORIGINAL,
        subtitleLanguage = subtitlesOrNull ?: "cs",
        maxResolution = maxResolutionOrNull,
    )

    /**
     * fromAccount reverses toAccount: audio "orig" and a null resolution become "auto", and a
     * local subtitles "off" overrides the remote language.
     */
    companion object {
        const val AUTO = "auto"
        const val OFF = "off"
        const val ORIGINAL = "orig"

        /** Seed from the account preferences, keeping a local "subtitles off" choice. */
        fun fromAccount(remote: AccountPreferences, current: PlaybackPreferences) =
            PlaybackPreferences(
                subtitles = if (current.subtitles == OFF) OFF else remote.subtitleLanguage,
                audio = if (remote.audioLanguage == ORIGINAL) AUTO
                        else remote.audioLanguage,
                maxResolution = remote.maxResolution ?: AUTO,
            )
    }
}
