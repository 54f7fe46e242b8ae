/*
 * Renders the TV detail page for one title, identified by imdbId and optionally a season and
 * episode, from a single State that DetailViewModel exposes. The screen starts a load whenever its
 * keys change, then branches on that state: loading, error, a missing title, or the full page.
 * User actions are forwarded to view-model methods such as play, loadSources, forget and
 * toggleFavorite, or to action objects for seasons, episodes and people. Playback reaches the
 * caller only through state.launch: when the view model sets it, an effect consumes it and calls
 * onPlay. The composable itself holds only UI-local state: whether the variants list is open,
 * whether the overview is expanded, and whether initial focus has been placed.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import cz.quavimex.tv.data.CastMember
import cz.quavimex.tv.data.Episode
import cz.quavimex.tv.data.GenreTag
import cz.quavimex.tv.data.Images
import cz.quavimex.tv.data.ProgressItem
import cz.quavimex.tv.data.SeasonSummary
import cz.quavimex.tv.data.Source
import cz.quavimex.tv.data.describe
import cz.quavimex.tv.data.episodeKey
import cz.quavimex.tv.data.formatDuration
import cz.quavimex.tv.player.VariantPicker
import cz.quavimex.tv.ui.PlaybackRequest
import cz.quavimex.tv.ui.components.ChipRow
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.components.LoadingState
import cz.quavimex.tv.ui.components.SectionHeader
import cz.quavimex.tv.ui.components.focusBorder
import cz.quavimex.tv.ui.components.steadyScale
import cz.quavimex.tv.ui.theme.cardGap
import cz.quavimex.tv.ui.theme.cardHeight
import cz.quavimex.tv.ui.theme.cardWidth
import cz.quavimex.tv.ui.theme.screenPadding

/** Detail screen: poster + metadata, actions, source variants, and episode picker for series. */
@Composable
fun DetailScreen(
    imdbId: String,
    season: Int?,
    episode: Int?,
    onPlay: (PlaybackRequest) -> Unit,
    onPerson: (CastMember) -> Unit,
    onGenre: (GenreTag) -> Unit,
    viewModel: DetailViewModel = viewModel(),
) {
    // Every branch and child below reads from this one lifecycle-aware snapshot, so all sections
    // of a frame show the same view-model state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These two flags are remembered without keys, so they keep their values if imdbId changes
    // while the screen stays in composition.
    var showVariants by remember { mutableStateOf(false) }
    var overviewExpanded by remember { mutableStateOf(false) }
    val playRequester = remember { FocusRequester() }
    // Keyed by imdbId, so initial focus is placed again for each new title; ActionRow flips it to
    // true after its first focus request.
    var focusPlaced by remember(imdbId) { mutableStateOf(false) }

    // The effect reruns whenever imdbId, season or episode changes; the retry button on the error
    // state calls the same load.
    LaunchedEffect(imdbId, season, episode) { viewModel.load(imdbId, season, episode) }
    // The effect restarts on every change of state.launch and does nothing when the value is null;
    // consumeLaunch is called before onPlay hands the request to the caller.
    LaunchedEffect(state.launch) {
        state.launch?.let { request ->
            viewModel.consumeLaunch()
            onPlay(request)
        }
    }

    val detail = state.detail
    // The branch order matters: loading takes precedence over an error, and an error over a
    // missing detail, so a stale error is hidden while a reload is running.
    when {
        state.loading -> LoadingState()
        state.error != null -> ErrorState(
            title = "Detail se nepodařilo načíst",
            body = state.error,
            actionLabel = "Zkusit znovu",
            onAction = { viewModel.load(imdbId, season, episode) },
        )
        // This branch is reached only when loading has finished without an error but no detail
        // came back.
        detail == null -> ErrorState(title = "Titul nenalezen")
        else -> Box(modifier = Modifier.fillMaxSize()) {
            // Backdrop wash behind everything.
            Images.backdrop(detail.backdropPath ?: detail.posterPath)?.let { url ->
                Box(modifier = Modifier.fillMaxWidth().height(460.dp)) {
                    // The backdrop falls back to the poster path; if Images.backdrop yields null,
                    // no backdrop is drawn. The image is drawn at 35% opacity.
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().alpha(0.35f),
                        contentScale = ContentScale.Crop,
                    )
                    // A vertical gradient from transparent to the theme background sits over the
                    // image, so the 460 dp band fades into the page.
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.verticalGradient(listOf(Color.Transparent, MaterialTheme.colorScheme.background)),
                        ),
                    )
                }
            }
            // The list is declared after the backdrop in the same Box, so it paints on top of the
            // backdrop.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(screenPadding),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                        Images.poster(detail.posterPath)?.let { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = detail.title,
                                modifier = Modifier.size(cardWidth, cardHeight).clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(detail.title, style = MaterialTheme.typography.headlineLarge)
                            // The original title is shown only when it is present and differs from
                            // the display title.
                            detail.originalTitle?.takeIf { it != detail.title }?.let {
                                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Chips are built only from the present values. For example, year
                            // 2010, runtime 45 on a "tv" title, ČSFD 82 and TMDB 7.46 give "2010",
                            // "45 min/díl", "ČSFD 82 %" and "TMDB 7.5". The decimal separator
                            // follows the default locale.
                            val facts = buildList {
                                detail.year?.let { add(it.toString()) }
                                detail.runtime?.let { add("$it min${if (detail.type == "tv") "/díl" else ""}") }
                                detail.csfdRating?.let { add("ČSFD $it %") }
                                detail.tmdbRating?.let { add("TMDB ${"%.1f".format(it)}") }
                            }
                            // The chip row is skipped entirely when none of the four facts is
                            // known.
                            if (facts.isNotEmpty()) ChipRow(facts)
                            state.lastWatched?.let { item ->
                                Text(
                                    lastWatchedLabel(item, state.episodes),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // A collapsed overview shows at most 4 lines and an expanded one at
                            // most 20.
                            detail.overview?.let { overview ->
                                // Long overviews are clamped, with an explicit toggle to expand them.
                                Text(
                                    text = overview,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = if (overviewExpanded) 20 else 4,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.widthIn(max = 720.dp),
                                )
                                // The toggle appears only above 260 characters. A shorter text
                                // that still wraps past four lines is cut with an ellipsis and has
                                // no toggle.
                                if (overview.length > 260) {
                                    Button(onClick = { overviewExpanded = !overviewExpanded }) {
                                        Text(if (overviewExpanded) "Skrýt popis" else "Celý popis")
                                    }
                                }
                            }
                        }
                    }
                }

                item {
                    // placeFocus stays true only until onFocusPlaced runs, so focus is requested
                    // once per title rather than on every recomposition.
                    ActionRow(
                        state = state,
                        focusRequester = playRequester,
                        placeFocus = !focusPlaced,
                        onFocusPlaced = { focusPlaced = true },
                        isSeries = detail.type == "tv",
                        showVariants = showVariants,
                        onPlay = { viewModel.play(null) },
                        onPlayFromStart = { viewModel.play(null, true) },
                        onToggleVariants = { showVariants = !showVariants },
                        onRefresh = { viewModel.loadSources(imdbId, state.selectedSeason, state.selectedEpisode, true) },
                        onForget = { viewModel.forget(imdbId) },
                        onToggleFavorite = { viewModel.toggleFavorite(imdbId) },
                    )
                }

                // Genre tags when present, plain genres otherwise.
                if (detail.genreTags.isNotEmpty() || detail.genres.isNotEmpty()) {
                    // Genre tags take priority; the plain genres are used only when there are no
                    // tags at all.
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (detail.genreTags.isNotEmpty()) {
                                val tag = GenreButtonItem(detail.genreTags, onGenre)
                                // Tags are keyed by slug and plain genres by id; keys must be
                                // unique within one lazy row.
                                items(
                                    detail.genreTags.size,
                                    key = GenreButtonKey({ it.slug }, detail.genreTags),
                                    contentType = GenreButtonContentType(DefaultItemContentType, detail.genreTags),
                                ) { index -> with(tag) { Content(index) } }
                            } else {
                                val genre = GenreBadgeItem(detail.genres)
                                items(
                                    detail.genres.size,
                                    key = GenreBadgeKey({ it.id }, detail.genres),
                                    contentType = GenreBadgeContentType(DefaultItemContentType, detail.genres),
                                ) { index -> with(genre) { Content(index) } }
                            }
                        }
                    }
                }

                if (detail.seasons.isNotEmpty()) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            SectionHeader("Řady", horizontalPadding = 0.dp)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Seasons are keyed by seasonNumber, so two seasons with the same
                                // number cannot share this row.
                                items(detail.seasons, key = { it.seasonNumber }) { season ->
                                    SeasonCard(season, viewModel, imdbId, state)
                                }
                            }
                        }
                    }
                }

                if (state.episodes.isNotEmpty()) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            SectionHeader("Epizody", "vyber díl a rovnou se pustí", 0.dp)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(cardGap)) {
                                // Episodes come from state, not from detail, so this row shows
                                // only the episodes the view model has loaded for the selected
                                // season.
                                items(state.episodes, key = { it.id }) { episodeDto ->
                                    EpisodeCard(episodeDto, viewModel, imdbId, state)
                                }
                            }
                        }
                    }
                }

                if (detail.cast.isNotEmpty()) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            SectionHeader("Hrají", "vyber jméno a uvidíš filmografii", 0.dp)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                items(detail.cast, key = { it.id }) { member ->
                                    CastCard(member, onPerson)
                                }
                            }
                        }
                    }
                }

                // The variants list is composed only while the toggle is on, so ranking runs only
                // while it is visible.
                if (showVariants) {
                    item {
                        VariantsSection(
                            state = state,
                            runtimeMinutes = detail.runtime,
                            onPlay = { viewModel.play(it) },
                        )
                    }
                }
            }

            // Overlay while playback is starting.
            if (state.starting) {
                // Declared last inside the Box, this overlay covers the whole page while
                // state.starting is true.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color(0xCC000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Hledám zdroje na Webshare…", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Builds the action buttons and a one-line status for the source lookup. Whether resume, replay
 * and forget buttons appear depends on a 30-second resume threshold.
 */
@Composable
private fun ActionRow(
    state: DetailViewModel.State,
    focusRequester: FocusRequester,
    placeFocus: Boolean,
    onFocusPlaced: () -> Unit,
    isSeries: Boolean,
    showVariants: Boolean,
    onPlay: () -> Unit,
    onPlayFromStart: () -> Unit,
    onToggleVariants: () -> Unit,
    onRefresh: () -> Unit,
    onForget: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // A null resume position counts as 0, which hides every resume-related button.
    val resume = state.resumeSeconds ?: 0.0
    // Place focus on the primary action once.
    LaunchedEffect(placeFocus) {
        // requestFocus can throw if the requester is not yet attached to a node. The failure is
        // swallowed and onFocusPlaced still runs, so there is no second attempt.
        if (placeFocus) {
            runCatching { focusRequester.requestFocus() }
            onFocusPlaced()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label is chosen in order. A resume of 125.0 shows "Pokračovat od " plus the
            // formatted time. A series with no selected season and episode 3 shows "Přehrát
            // S01E03". A resume of exactly 30 falls through to the plain label.
            val label = when {
                resume > 30 -> "Pokračovat od ${formatDuration(resume)}"
                isSeries -> "Přehrát S%02dE%02d".format(state.selectedSeason ?: 1, state.selectedEpisode ?: 1)
                else -> "Přehrát"
            }
            // The requester is attached to the primary button, which is the one that receives
            // initial focus.
            Button(onClick = onPlay, modifier = Modifier.focusRequester(focusRequester)) { Text(label) }
            if (resume > 30) {
                Button(onClick = onPlayFromStart) { PlayFromStartLabel() }
            }
            Button(onClick = onToggleVariants) {
                Text(if (showVariants) "Skrýt varianty" else "Vybrat variantu")
            }
            Button(onClick = onToggleFavorite) {
                Text(if (state.favorite) "♥ V oblíbených" else "♡ Do oblíbených")
            }
            Button(onClick = onRefresh) { RefreshLabel() }
            // Forget appears only when there is real progress past 30 seconds and the progress has
            // not already been forgotten in this state.
            if (resume > 30 && !state.forgotten) {
                Button(onClick = onForget) { ForgetLabel() }
            }
        }

        when {
            // Loading takes precedence over an error, and an error over the count; with none of
            // the three, no status line is shown. For example, 12 sources with origin "cache" show
            // "12 variant · z cache", and any other origin shows "právě dohledané".
            state.sourcesLoading -> Text(
                "Hledám zdroje na Webshare…",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            state.sourcesError != null -> Text(
                state.sourcesError,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            state.sources != null -> Text(
                "${state.sources.sources.size} variant · ${if (state.sources.origin == "cache") "z cache" else "právě dohledané"}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * These three labels are fixed texts for the refresh, forget and play-from-start buttons.
 */
@Composable
private fun RefreshLabel() {
    Text("Hledat znovu")
}

@Composable
private fun ForgetLabel() {
    Text("Zapomenout progress")
}

@Composable
private fun PlayFromStartLabel() {
    Text("Od začátku")
}

/**
 * Builds the "last watched" line. Season 2, episode 5, named "Pilot", unfinished at 47.8 % gives
 * "Naposledy S02E05 · Pilot — 47 %" because toInt truncates. A finished item shows "dokoukáno"
 * instead of a percentage.
 */
private fun lastWatchedLabel(last: ProgressItem, episodes: List<Episode>): String {
    // A missing season or episode becomes 0, so progress without episode numbers is labelled
    // S00E00.
    val season = last.season ?: 0
    val episode = last.episode ?: 0
    // The name is searched only among the episodes currently loaded; with no match, the name part
    // is left out.
    val episodeName = episodes.firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }?.name
    val state = if (last.finished) "dokoukáno" else "${last.percent.toInt()} %"
    return buildString {
        append("Naposledy S%02dE%02d".format(season, episode))
        episodeName?.let { append(" · $it") }
        append(" — $state")
    }
}

@Composable
private fun VariantsSection(
    state: DetailViewModel.State,
    runtimeMinutes: Int?,
    onPlay: (Source) -> Unit,
) {
    // A null source result is treated as an empty list.
    val sources = state.sources?.sources.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("Varianty", "řazeno podle rozlišení a skóre", 0.dp)
        // With no sources the hint is shown; ranking still runs on the empty list and draws no
        // cards.
        if (sources.isEmpty()) {
            Text("Žádná varianta. Zkus \"Hledat znovu\" — dohledání jde na Webshare a chvíli trvá.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Stored preferences are converted and used by VariantPicker to order the sources. Only
        // the first 20 ranked entries become cards.
        val preference = state.preferences.toVariantPreference()
        val ranked = VariantPicker.rank(sources, preference)
        ranked.take(20).forEach { source ->
            Card(
                onClick = { onPlay(source) },
                modifier = Modifier.fillMaxWidth(),
                scale = steadyScale(),
                border = focusBorder(),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The quality label receives the title runtime in minutes, which may be null.
                    Text(VariantPicker.qualityLabel(source, runtimeMinutes), style = MaterialTheme.typography.titleSmall)
                    Text(describe(source), style = MaterialTheme.typography.bodySmall)
                    Text(
                        source.filename,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun SeasonCard(season: SeasonSummary, viewModel: DetailViewModel, imdbId: String, state: DetailViewModel.State) {
    // rememberUpdatedState lets the label read the latest state without recreating the click
    // action on each state change.
    val current = rememberUpdatedState(state)
    // The action is rebuilt only when the view model, the title or the season changes.
    val onClick = remember(viewModel, imdbId, season) { SelectSeasonAction(viewModel, imdbId, season) }
    Button(onClick = onClick) { with(SeasonLabel(season, current)) { Content() } }
}

/** An episode: still, number and name, and how far it was watched; a click plays it. */
@Composable
private fun EpisodeCard(episode: Episode, viewModel: DetailViewModel, imdbId: String, state: DetailViewModel.State) {
    // Passing the updated-state holder lets the remembered action see the current state when
    // clicked, not the state from when it was created.
    val current = rememberUpdatedState(state)
    val onClick = remember(viewModel, imdbId, episode) { SelectEpisodeAction(viewModel, imdbId, episode, current) }
    // Progress is looked up by the season and episode number key; if it is absent, no progress
    // line is drawn.
    val progress = state.episodeProgress[episodeKey(episode.seasonNumber, episode.episodeNumber)]
    Card(
        onClick = onClick,
        modifier = Modifier.width(cardWidth * 1.6f),
        scale = steadyScale(),
        border = focusBorder(),
    ) {
        Images.still(episode.stillPath)?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(cardHeight / 2),
                contentScale = ContentScale.Crop,
            )
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                "E%02d".format(episode.episodeNumber) + (episode.name?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (episode.episodeNumber == state.selectedEpisode) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            progress?.let {
                Text(
                    if (it.finished) "dokoukáno" else "${it.percent.toInt()} %",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun CastCard(member: CastMember, onPerson: (CastMember) -> Unit) {
    // The click handler is rebuilt only when the callback or the cast member changes.
    val onClick = remember(onPerson, member) { PersonClick(onPerson, member) }
    Card(onClick = onClick, modifier = Modifier.width(cardWidth), scale = steadyScale(), border = focusBorder()) {
        // No image is drawn when Images.profile yields null, and the character line appears only
        // when a character is given.
        Images.profile(member.imagePath)?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = member.name,
                modifier = Modifier.fillMaxWidth().height(cardHeight),
                contentScale = ContentScale.Crop,
            )
        }
        Column(modifier = Modifier.padding(8.dp)) {
            Text(member.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            member.character?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
