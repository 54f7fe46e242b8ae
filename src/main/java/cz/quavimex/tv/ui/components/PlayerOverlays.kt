/*
 * Composables for a TV player's overlay: a focusable seek bar, a plain text button, a bottom
 * control bar over a gradient, and a right-hand side panel of selectable options. The seek bar
 * turns D-pad and media keys into onScrub(±1) and onToggle callbacks and leaves the scrub state to
 * the caller, which passes it back as scrubTargetSeconds. While that value is non-null, the filled
 * range, the elapsed text and the remaining text all follow it instead of the playback position.
 * FocusRequesters come from the caller and are attached to the seek bar and to the panel's first
 * selectable option, so the caller decides when focus moves there.
 */
package cz.quavimex.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import cz.quavimex.tv.data.formatDuration
import kotlin.math.abs

/* ─── Shared player overlay chrome ───────────────────────────────────────── */

/* The seek bar: buffered and played ranges, showing the scrub target while scrubbing. */
@Composable
fun PlayerSeekBar(
    positionSeconds: Double,
    durationSeconds: Double,
    bufferedSeconds: Double,
    scrubTargetSeconds: Double?,
    focusRequester: FocusRequester,
    onScrub: (Int) -> Unit,
    onToggle: () -> Unit,
) {
    // The interaction source is remembered so focus state survives recomposition. The collected
    // focus flag makes the track grow from 6dp to 10dp while it holds focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // A pending scrub target wins over the real position, so the bar previews where playback will
    // land.
    val progress = scrubTargetSeconds ?: positionSeconds
    // A zero or negative duration gives 0 instead of dividing by it. For example, 30 of 120
    // seconds gives 0.25, and a target of 150 against 120 is clamped to 1.
    val progressFraction = if (durationSeconds > 0) (progress / durationSeconds).toFloat().coerceIn(0f, 1f) else 0f
    // This uses the same guard and clamping as the played fraction, so a buffer reported past the
    // end still fills only the full track.
    val bufferedFraction = if (durationSeconds > 0) (bufferedSeconds / durationSeconds).toFloat().coerceIn(0f, 1f) else 0f

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The pill-shaped clip also trims the two fills inside the track. They are drawn in order,
        // so the played range paints over the buffered one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (focused) 10.dp else 6.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0x55FFFFFF))
                .focusRequester(focusRequester)
                .focusable(interactionSource = interactionSource)
                .onKeyEvent { event ->
                    // Key-down only: center/enter toggles, left/right and rewind/fast-forward scrub
                    if (event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return@onKeyEvent false
                    // Handled keys return true and are consumed, so left and right scrub instead
                    // of moving focus off the bar. Unhandled keys such as up and down return false
                    // and keep normal focus navigation.
                    when (event.nativeKeyEvent.keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                        android.view.KeyEvent.KEYCODE_ENTER -> { onToggle(); true }
                        // Each key press asks for one step, and the caller decides how many
                        // seconds a step is worth.
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { onScrub(+1); true }
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { onScrub(-1); true }
                        // Media fast-forward and rewind map to the same single steps as right and
                        // left.
                        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { onScrub(+1); true }
                        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> { onScrub(-1); true }
                        else -> false
                    }
                },
        ) {
            // Buffered range (lighter)
            Box(
                modifier = Modifier
                    .fillMaxWidth(bufferedFraction)
                    .fillMaxHeight()
                    .background(Color(0x66FFFFFF)),
            )
            // Played range (accent)
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressFraction)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
        // SpaceBetween pins elapsed time to the left and total time to the right, with the
        // remaining time between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // While scrubbing, this shows the target and its offset from the current position. For
            // a target of 90 and a position of 60, it is formatDuration(90) followed by
            // (+formatDuration(30)).
            Text(
                text = if (scrubTargetSeconds != null) {
                    "${formatDuration(scrubTargetSeconds)}  (${signedDelta(scrubTargetSeconds - positionSeconds)})"
                } else {
                    formatDuration(positionSeconds)
                },
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Remaining time is counted from the scrub target when there is one. With a duration
            // of 120 and a target of 90, it shows formatDuration(30). The text is left empty while
            // the duration is not positive.
            Text(
                text = if (durationSeconds > 0) "zbývá ${formatDuration(durationSeconds - (scrubTargetSeconds ?: positionSeconds))}" else "",
                color = Color(0xCCFFFFFF),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The total is shown even when the duration is 0. In that case only the remaining text
            // is blanked.
            Text(
                text = formatDuration(durationSeconds),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/* Signed delta for the scrub chip. */
private fun signedDelta(seconds: Double): String {
    // The sign is built separately so formatDuration only ever receives a non-negative value. For
    // example, −15 becomes "−" plus formatDuration(15), and exactly zero is shown with "+".
    val magnitude = abs(seconds)
    val sign = if (seconds < 0.0) "−" else "+"
    return "$sign${formatDuration(magnitude)}"
}

/**
 * A thin wrapper that puts a text label in a TV Button. The caller's modifier is passed straight
 * through, so focus requesters and sizing can be attached from outside.
 */
@Composable
fun PlayerButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
    ) {
        Text(text = label)
    }
}

/* Bottom control bar wrapper: gradient backdrop, padded chrome. */
@Composable
fun PlayerControls(
    title: String,
    subtitle: String?,
    content: @Composable () -> Unit,
) {
    // The gradient runs from transparent at the top to nearly opaque black at the bottom, so the
    // video stays visible above the chrome while the text below stays legible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color(0xE6000000)),
                ),
            )
            .padding(horizontal = 48.dp, vertical = 32.dp)
    , verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = title,
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With a null subtitle no Text is emitted, so no extra 12dp gap appears before the
        // content.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = Color(0xCCFFFFFF),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The caller's controls are placed under the title lines and share the same padding and
        // spacing.
        content()
    }
}

/* Side panel of selectable options; the first non-header option takes the focus requester. */
@Composable
fun OptionsPanel(
    title: String,
    note: String?,
    options: List<PanelOption>,
    focusRequester: FocusRequester,
) {
    // A translucent full-screen scrim dims the player behind the panel, which is fixed at 560dp
    // and aligned to the right edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000)),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(560.dp)
                .background(Color(0xF2101519))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            // An optional explanatory line goes under the title. It is skipped entirely when null.
            if (note != null) {
                Text(text = note, color = Color(0xAAFFFFFF), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Item keys come from option.key and must be unique across the list, because
                // LazyColumn rejects duplicate keys. Those keys also decide which item gets the
                // focus requester.
                items(options, key = { it.key }) { option ->
                    if (option.header) {
                        // Header rows are plain, non-clickable Text. They are skipped when
                        // choosing the focus target.
                        Text(
                            text = option.label,
                            color = Color(0xCCFFFFFF),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    } else {
                        // The focus requester is attached only to the item whose key matches the
                        // first non-header option. With an empty list, or a list of only headers,
                        // no item carries it. The selected option gets a 2dp primary-coloured
                        // border on top of the card's focus styling.
                        Card(
                            onClick = option.onSelect,
                            scale = steadyScale(),
                            border = focusBorder(),
                            modifier = Modifier
                                .fillMaxWidth()
                                // The selected option is told to accessibility services too.
                                .semantics { selected = option.selected }
                                .then(if (option.key == options.firstOrNull { !it.header }?.key) Modifier.focusRequester(focusRequester) else Modifier)
                                .then(
                                    if (option.selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp))
                                    else Modifier
                                ),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(14.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The dot is filled with the primary colour only for the selected
                                // option, so the choice is visible even when focus is elsewhere.
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(if (option.selected) MaterialTheme.colorScheme.primary else Color(0x33FFFFFF)),
                                )
                                Column {
                                    Text(text = option.label, style = MaterialTheme.typography.bodyLarge)
                                    // The detail line is drawn only when present, and is limited
                                    // to one ellipsized line so every row keeps a similar height.
                                    option.detail?.let {
                                        Text(
                                            text = it,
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
                }
            }
        }
    }
}
