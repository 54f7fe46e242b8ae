/*
 * Lists the signed-in accounts from AccountsViewModel and marks the active one by comparing
 * userId. Each row can switch to or sign out of its account. Both actions go through the view
 * model, and the screen hands its navigation callback to the view model to call. Adding an account
 * goes straight to the caller.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import cz.quavimex.tv.ui.theme.screenPadding

/**
 * More than one TV account can be signed in at a time. One account is
 * "active"; from here you can add accounts, switch to another one or
 * sign out of any of them.
 */
@Composable
fun AccountsScreen(
    onAdd: () -> Unit,
    onSwitched: () -> Unit,
    onNoAccountsLeft: () -> Unit,
    viewModel: AccountsViewModel = viewModel(),
) {
    // Collecting with lifecycle awareness stops updates while the screen is not at least started,
    // so hidden screens do not recompose.
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val active by viewModel.active.collectAsStateWithLifecycle()
    // The Unit key makes reload run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }

    Column(
        modifier = Modifier.fillMaxSize().padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Účty", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Televize může být přihlášena na více účtů zároveň. Historie i doporučení patří tomu, který je zrovna vybraný.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        accounts.forEach { account ->
            val isActive = account.userId == active?.userId
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    account.label + if (isActive) " (vybraný)" else "",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(end = 12.dp),
                )
                // Switching to the account that is already active is not offered. Sign-out stays
                // available on every row, including the active one.
                if (!isActive) {
                    Button(onClick = { viewModel.switchTo(account.userId) { onSwitched() } }) { Text("Vybrat") }
                }
                // signOut receives onNoAccountsLeft as its callback. Whether and when that
                // callback runs is decided inside the view model, not here.
                Button(onClick = { viewModel.signOut(account.userId) { onNoAccountsLeft() } }) { Text("Odhlásit") }
            }
        }
        // Adding bypasses the view model and only triggers the caller's navigation.
        Button(onClick = onAdd) { Text("Přidat účet") }
    }
}
