/*
 * Shows the TV pairing flow as driven by the PairingViewModel state: a preparing message, a
 * failure with a retry that calls begin again, or the code the user enters on another device. When
 * the state turns Paired, control goes to onPaired. The screen only reads state and calls begin. A
 * leftover Paired state is restarted once per view model instance, before the state is collected.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.theme.screenPadding

/**
 * onCancel defaults to null. The default viewModel() is scoped to the nearest ViewModelStoreOwner,
 * so the same instance survives leaving and re-entering this screen.
 */
@Composable
fun PairingScreen(
    onPaired: () -> Unit,
    onCancel: (() -> Unit)? = null,
    viewModel: PairingViewModel = viewModel(),
) {
    // The view model belongs to the activity: a finished pairing is not reused when the screen is
    // entered again (another account, or the last one signed out), a new one starts.
    remember(viewModel) { if (viewModel.state.value is PairingViewModel.State.Paired) viewModel.begin() }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // countdown updates do not recompose a hidden screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Binding s once lets each branch smart-cast and read that state's fields. The Paired branch
    // draws nothing, so the screen stays blank until onPaired navigates away.
    when (val s = state) {
        is PairingViewModel.State.Paired -> {
            // Run once when the state becomes Paired, not again on each recomposition.
            LaunchedEffect(Unit) { onPaired() }
        }

        is PairingViewModel.State.Loading ->
            ErrorState("Připravuji párování…")

        is PairingViewModel.State.Failed ->
            ErrorState("Nepodařilo se spojit se serverem", s.message, "Zkusit znovu", viewModel::begin)

        is PairingViewModel.State.Waiting -> Box(
            Modifier.fillMaxSize().padding(screenPadding),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Spáruj televizi", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Otevři ${s.verificationUri} na telefonu nebo počítači a zadej kód:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The order of modifiers matters: clip and background come before padding, so the
                // padding sits inside the rounded, coloured panel.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 40.dp, vertical = 24.dp),
                ) {
                    // For example, user code "AB12" becomes "A  B  1  2", with two spaces between
                    // characters.
                    Text(
                        s.userCode.toCharArray().joinToString("  "),
                        fontSize = 72.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Integer division floors the value. For example, 119 seconds shows 1 min, and
                // anything under 60 shows 0 min while the code is still valid.
                Text(
                    "Čekám na potvrzení… (kód platí ještě ${s.secondsLeft / 60} min)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Without an onCancel callback, the Waiting layout has no button at all.
                if (onCancel != null) {
                    Button(onClick = onCancel) { Text("Zpět") }
                }
            }
        }
    }
}
