package cz.quavimex.tv.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import cz.quavimex.tv.data.KinoApi

/**
 * Sestaví ExoPlayer nakonfigurovaný pro Kino: odkazy na stream se vyřeší
 * až při otevření ([RenewingResolver]) a po vypršení se obnoví
 * ([RenewingLoadErrorHandlingPolicy]).
 */
class KinoPlayerFactory(
    private val context: Context,
    private val api: KinoApi,
) {
    /**
     * The provider is returned with the player so the caller can reach the same link cache that
     * the resolver and error policy use.
     */
    data class Built(val player: ExoPlayer, val links: StreamLinkProvider)

    fun create(
        sessionId: String,
        preferredAudioLanguages: List<String> = listOf("cs", "sk", "en"),
        preferredTextLanguages: List<String> = listOf("cs", "sk"),
        onRenewal: (ident: String) -> Unit = {},
    ): Built {
        val links = StreamLinkProvider(api, sessionId)

        // These timeouts apply to every HTTP connection opened for a resolved link. Cross-protocol
        // redirects are followed, for example from http to https.
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("Kino-ATV/0.1")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)

        // Because upstream is wrapped, every open, including retries after an error, asks the
        // resolver first. An invalidated link is therefore fetched again before the next HTTP
        // request.
        val resolvingSource = ResolvingDataSource.Factory(
            upstream,
            RenewingResolver(links, onRenewal),
        )

        // The policy gets the same links instance as the resolver, so its invalidations take
        // effect on the resolver's next open.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(resolvingSource)
            .setLoadErrorHandlingPolicy(RenewingLoadErrorHandlingPolicy(links))

        // Earlier languages in each list are preferred. With the defaults, Czech audio wins over
        // Slovak, and Slovak over English.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguages(*preferredAudioLanguages.toTypedArray())
                    .setPreferredTextLanguages(*preferredTextLanguages.toTypedArray())
                    .setTunnelingEnabled(false)
                    .build()
            )
        }

        // Playback starts after 2.5 s is buffered, or after 5 s following a rebuffer. Loading
        // continues to keep at least 30 s buffered and stops at 120 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 30_000,
                /* maxBufferMs = */ 120_000,
                /* bufferForPlaybackMs = */ 2_500,
                /* bufferForPlaybackAfterRebufferMs = */ 5_000,
            )
            .build()

        // The increments set how far seekBack and seekForward jump. The noisy-audio setting pauses
        // playback when the audio output becomes noisy.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(30_000)
            .build()
            .apply { setHandleAudioBecomingNoisy(true) }

        return Built(player, links)
    }

    /**
     * These are stateless helpers, usable without a factory instance.
     */
    companion object {
        /**
         * MediaItem s `kino://` URI. Skutečný odkaz na stream vyřeší až
         * [RenewingResolver] při otevření.
         */
        fun mediaItem(ident: String, title: String, filename: String): MediaItem =
            MediaItem.Builder()
                .setUri(KinoUri.forIdent(ident))
                .setMediaId(ident)
                .setMimeType(mimeTypeFor(filename))
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                .build()

        /** Mime typ podle přípony souboru; neznámé přípony se berou jako Matroska. */
        fun mimeTypeFor(filename: String): String =
            when (filename.substringAfterLast('.', "").lowercase()) {
                "mkv", "webm" -> "application/x-matroska"
                "mp4", "m4v", "mov" -> "video/mp4"
                "avi" -> "video/x-msvideo"
                "ts", "m2ts" -> "video/mp2t"
                "mpg", "mpeg" -> "video/mp2p"
                else -> "application/x-matroska"
            }

        /** Síťové chyby spojení a chybné HTTP stavy nejsou fatální, ostatní ano. */
        fun isFatal(error: PlaybackException): Boolean = when (error.errorCode) {
            // Connection failures, timeouts and bad HTTP statuses count as recoverable. For
            // example, a 403 from an expired link arriving as ERROR_CODE_IO_BAD_HTTP_STATUS is not
            // fatal.
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            -> false
            else -> true
        }

        /**
         * A buffering state wins over playing. Ended and idle both map to "stopped" whatever
         * playing says, and playing is checked only for the remaining states.
         */
        fun stateName(state: Int, playing: Boolean): String = when {
            state == Player.STATE_BUFFERING -> "buffering"
            state == Player.STATE_ENDED -> "stopped"
            state == Player.STATE_IDLE -> "stopped"
            playing -> "playing"
            else -> "paused"
        }
    }
}
