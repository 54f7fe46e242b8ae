package cz.quavimex.tv.ui.screens

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import cz.quavimex.tv.data.PlaybackPreferences
import cz.quavimex.tv.data.Source
import cz.quavimex.tv.data.describe
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.playback.ResumePoint
import cz.quavimex.tv.playback.resumeKey
import cz.quavimex.tv.player.KinoPlayerFactory
import cz.quavimex.tv.player.Scrub
import cz.quavimex.tv.player.StreamLinkProvider
import cz.quavimex.tv.player.VariantPicker
import cz.quavimex.tv.player.trackChoices
import cz.quavimex.tv.ui.PlaybackRequest
import cz.quavimex.tv.ui.components.OptionsPanel
import cz.quavimex.tv.ui.components.PanelOption
import cz.quavimex.tv.ui.components.PlayerButton
import cz.quavimex.tv.ui.components.PlayerControls
import cz.quavimex.tv.ui.components.PlayerSeekBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Runs on the main thread (the player parts read the player) and outlives the screen, so the final
 * "stop" heartbeat sent from [PlayerDisposable] still goes out after the player has left.
 */
private val playerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** How long the controls stay up after the last key. */
private const val CONTROLS_TIMEOUT_MILLIS = 5_000L

/** The player's state for a heartbeat; read on the main thread. */
fun snapshot(
    sessionId: String,
    request: PlaybackRequest,
    player: ExoPlayer,
    currentIdent: MutableState<String?>,
): HeartbeatSender.Snapshot = HeartbeatSender.Snapshot(
    sessionId = sessionId,
    imdbId = request.imdbId,
    season = request.season,
    episode = request.episode,
    ident = currentIdent.value,
    positionSeconds = player.currentPosition / 1000.0,
    durationSeconds = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0,
    state = KinoPlayerFactory.stateName(player.playbackState, player.isPlaying),
)

/** Saves the local resume point of the request's title or episode. */
fun rememberPosition(request: PlaybackRequest, positionSeconds: Double, durationSeconds: Double) {
    ServiceLocator.resume.save(
        resumeKey(request.imdbId, request.season, request.episode),
        ResumePoint(positionSeconds, durationSeconds),
    )
}

fun ExoPlayer.togglePlay() {
    if (playWhenReady) pause() else play()
}

/** One scrub step in [direction] (+1/-1) from the pending target, or from the position. */
fun scrub(
    presses: MutableState<Int>,
    target: MutableState<Double?>,
    position: MutableState<Double>,
    duration: MutableState<Double>,
    direction: Int,
) {
    presses.value += 1
    val from = target.value ?: position.value
    val step = Scrub.stepSeconds(presses.value) * direction
    target.value = Scrub.target((from * 1000).toLong(), step, (duration.value * 1000).toLong()) / 1000.0
}

@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    onClose: () -> Unit,
    onSwitch: (PlaybackRequest) -> Unit,
    viewModel: PlayerViewModel = viewModel(),
) {
    val context = LocalContext.current
    val model by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(request) { viewModel.load(request) }
    LaunchedEffect(model.nextRequest) {
        model.nextRequest?.let { next ->
            viewModel.consumeNext()
            onSwitch(next)
        }
    }

    val sessionId = remember { UUID.randomUUID().toString() }
    val scope = playerScope
    val currentIdent = remember { mutableStateOf<String?>(request.ident) }
    val buffering = remember { mutableStateOf(false) }
    val renewals = remember { mutableStateOf(0) }
    val renewing = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val switchNote = remember { mutableStateOf<String?>(null) }
    val tracks = remember { mutableStateOf<Tracks?>(null) }
    val fatalError = remember { mutableStateOf<String?>(null) }
    val stopReason = remember { mutableStateOf<String?>(null) }
    val panel = remember { mutableStateOf(Panel.None) }
    val showControls = remember { mutableStateOf(false) }
    val interactions = remember { mutableIntStateOf(0) }
    val scrubPresses = remember { mutableStateOf(0) }
    val scrubTarget = remember { mutableStateOf<Double?>(null) }
    val position = remember { mutableStateOf(request.startPositionSeconds) }
    val duration = remember { mutableStateOf(0.0) }
    val buffered = remember { mutableDoubleStateOf(0.0) }
    val tried = remember { mutableSetOf<String>() }
    val autoSwitches = remember { mutableIntStateOf(0) }
    val openedAtSeconds = remember { mutableDoubleStateOf(request.startPositionSeconds) }

    val built = remember {
        var links: StreamLinkProvider? = null
        KinoPlayerFactory(context, ServiceLocator.api)
            .create(sessionId, onRenewal = { renewals.value = links?.renewals ?: 0 })
            .also { links = it.links }
    }
    val player = built.player
    // The source is switched in place, at the same position; an error of the one left no longer shows.
    val switchTo = { source: Source ->
        val at = player.currentPosition
        openedAtSeconds.doubleValue = at / 1000.0
        currentIdent.value = source.ident
        player.setMediaItem(KinoPlayerFactory.mediaItem(source.ident, request.title, source.filename), at)
        player.prepare()
        switchNote.value = "Přepnuto na ${source.attributes.resolution}"
        fatalError.value = null
    }
    val heartbeat = remember {
        HeartbeatSender(ServiceLocator.api, scope, onStopRequested = { reason ->
            player.pause()
            stopReason.value = reason
        })
    }

    DisposableEffect(player) {
        val listener = PlaybackListener(
            scope, buffering, renewals, renewing, ended, heartbeat, sessionId, request, player,
            currentIdent, playing, switchNote, tracks, fatalError,
        )
        player.addListener(listener)
        player.setMediaItem(
            KinoPlayerFactory.mediaItem(request.ident, request.title, request.filename),
            (request.startPositionSeconds * 1000).toLong(),
        )
        player.prepare()
        player.playWhenReady = true
        heartbeat.start { snapshot(sessionId, request, player, currentIdent) }
        PlayerDisposable(player, listener, built, scope, sessionId, request, currentIdent, heartbeat)
    }

    // After an early fatal error the next untried source plays, up to MAX_AUTO_SWITCHES times.
    LaunchedEffect(fatalError.value, model.sources) {
        if (fatalError.value == null) return@LaunchedEffect
        currentIdent.value?.let { tried += it }
        val next = VariantPicker.nextUntried(model.sources, tried, model.preferences.toVariantPreference())
        val played = player.currentPosition / 1000.0 - openedAtSeconds.doubleValue
        if (next != null && VariantPicker.shouldTryAnother(played, autoSwitches.intValue)) {
            autoSwitches.intValue++
            switchTo(next)
        }
    }
    // The stored audio and subtitle choices reach the player; with none stored the factory's languages stay.
    LaunchedEffect(player, model.preferences) {
        val stored = model.preferences
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            stored.audioOrNull?.let { setPreferredAudioLanguage(it) }
            stored.subtitlesOrNull?.let { setPreferredTextLanguage(it) }
        }.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, stored.subtitles == PlaybackPreferences.OFF).build()
    }
    // The position, duration and buffer shown by the seek bar.
    LaunchedEffect(player) {
        while (true) {
            val now = snapshot(sessionId, request, player, currentIdent)
            position.value = now.positionSeconds
            duration.value = now.durationSeconds
            buffered.doubleValue = player.bufferedPosition / 1000.0
            delay(500)
        }
    }
    // A scrub is committed once the keys have paused for Scrub.COMMIT_DELAY_MILLIS.
    LaunchedEffect(scrubTarget.value) {
        val target = scrubTarget.value ?: return@LaunchedEffect
        delay(Scrub.COMMIT_DELAY_MILLIS)
        player.seekTo((target * 1000).toLong())
        scrubTarget.value = null
        scrubPresses.value = 0
        position.value = target
        scope.launch { sendSeekEvent(heartbeat, sessionId, request, player, currentIdent) }
    }
    LaunchedEffect(showControls.value, interactions.intValue, panel.value) {
        if (showControls.value && panel.value == Panel.None) {
            delay(CONTROLS_TIMEOUT_MILLIS)
            showControls.value = false
        }
    }
    // At the end the next episode starts by itself.
    LaunchedEffect(ended.value, model.nextUp) {
        if (ended.value && model.nextUp != null) viewModel.playNext(request)
    }

    BackHandler {
        when {
            panel.value != Panel.None -> panel.value = Panel.None
            showControls.value -> showControls.value = false
            else -> onClose()
        }
    }

    val rootFocus = remember { FocusRequester() }
    val controlsFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    val keyHandler = remember {
        PlayerKeyHandler(interactions, player, panel, showControls, scrubPresses, scrubTarget, position, duration)
    }
    LaunchedEffect(showControls.value, panel.value) {
        delay(50)
        runCatching {
            when {
                panel.value != Panel.None -> panelFocus.requestFocus()
                showControls.value -> controlsFocus.requestFocus()
                else -> rootFocus.requestFocus()
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        AndroidView(
            factory = { SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } },
            modifier = Modifier.fillMaxSize(),
        )
        val message = stopReason.value ?: fatalError.value
        val note = when {
            message != null -> message
            renewing.value -> "Obnovuji odkaz na stream…"
            buffering.value -> "Načítám…"
            else -> switchNote.value ?: model.message
        }
        note?.let {
            Text(
                it,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.TopCenter).padding(32.dp),
            )
        }
        val nearEnd = Scrub.shouldOfferNext((position.value * 1000).toLong(), (duration.value * 1000).toLong())
        if (showControls.value || (nearEnd && model.nextUp != null)) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                PlayerControls(
                    title = request.title,
                    subtitle = request.season?.let { s ->
                        "S%02dE%02d".format(s, request.episode ?: 0) + (request.episodeName?.let { " · $it" } ?: "")
                    },
                ) {
                    if (showControls.value) {
                        PlayerSeekBar(
                            positionSeconds = position.value,
                            durationSeconds = duration.value,
                            bufferedSeconds = buffered.doubleValue,
                            scrubTargetSeconds = scrubTarget.value,
                            focusRequester = controlsFocus,
                            onScrub = { direction ->
                                interactions.intValue++
                                scrub(scrubPresses, scrubTarget, position, duration, direction)
                            },
                            onToggle = { player.togglePlay() },
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (showControls.value) {
                            PlayerButton(if (playing.value) "Pauza" else "Přehrát") { player.togglePlay() }
                            PlayerButton("Titulky") { panel.value = Panel.Subtitles }
                            PlayerButton("Zvuk") { panel.value = Panel.Audio }
                            PlayerButton("Kvalita") { panel.value = Panel.Quality }
                        }
                        model.nextUp?.let { next ->
                            if (nearEnd || showControls.value) {
                                PlayerButton("Další díl: S%02dE%02d".format(next.season, next.episode)) {
                                    viewModel.playNext(request)
                                }
                            }
                        }
                    }
                }
            }
        }
        if (panel.value != Panel.None) {
            OptionsPanel(
                title = when (panel.value) {
                    Panel.Subtitles -> "Titulky"
                    Panel.Audio -> "Zvuk"
                    else -> "Kvalita"
                },
                note = if (panel.value == Panel.Quality) "varianty podle rozlišení" else null,
                options = panelOptions(panel, tracks.value, player, model, request, currentIdent, switchTo, viewModel),
                focusRequester = panelFocus,
            )
        }
    }
}

/** The choices of the open panel; choosing one applies it and saves it as a preference. */
private fun panelOptions(
    panel: MutableState<Panel>,
    tracks: Tracks?,
    player: ExoPlayer,
    model: PlayerViewModel.State,
    request: PlaybackRequest,
    currentIdent: MutableState<String?>,
    switchTo: (Source) -> Unit,
    viewModel: PlayerViewModel,
): List<PanelOption> = when (panel.value) {
    Panel.Subtitles -> {
        val choices = tracks?.let { trackChoices(it, C.TRACK_TYPE_TEXT) }.orEmpty()
        listOf(
            PanelOption("off", "Vypnuto", selected = choices.none { it.selected }) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                viewModel.updatePreferences { it.copy(subtitles = PlaybackPreferences.OFF) }
                panel.value = Panel.None
            },
        ) + choices.map { choice ->
            PanelOption(choice.id, choice.label, selected = choice.selected) {
                val params = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                choice.override?.let { params.setOverrideForType(it) }
                player.trackSelectionParameters = params.build()
                viewModel.updatePreferences { it.copy(subtitles = choice.language ?: PlaybackPreferences.AUTO) }
                panel.value = Panel.None
            }
        }
    }
    Panel.Audio -> tracks?.let { trackChoices(it, C.TRACK_TYPE_AUDIO) }.orEmpty().map { choice ->
        PanelOption(choice.id, choice.label, selected = choice.selected) {
            choice.override?.let {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(it).build()
            }
            viewModel.updatePreferences { it.copy(audio = choice.language ?: PlaybackPreferences.AUTO) }
            panel.value = Panel.None
        }
    }
    else -> VariantPicker.groupByResolution(model.sources, model.preferences.toVariantPreference()).flatMap { group ->
        listOf(PanelOption("res-${group.resolution}", group.resolution, header = true)) + group.sources.map { source ->
            PanelOption(
                key = source.ident,
                label = VariantPicker.qualityLabel(source, request.runtimeMinutes),
                detail = describe(source),
                selected = source.ident == currentIdent.value,
            ) {
                switchTo(source)
                viewModel.updatePreferences { it.copy(maxResolution = group.resolution) }
                panel.value = Panel.None
            }
        }
    }
}
