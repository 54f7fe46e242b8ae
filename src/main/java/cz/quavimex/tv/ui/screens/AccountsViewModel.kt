/*
 * Holds the stored account list in a state flow for the UI and passes through the active account
 * from ServiceLocator. Each action runs in viewModelScope, calls ServiceLocator first, then
 * re-reads the list, so the flow is updated before any callback fires.
 */
package cz.quavimex.tv.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.Account
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountsViewModel : ViewModel() {
    private val _accounts = MutableStateFlow<List<Account>>(emptyList())
    val accounts: StateFlow<List<Account>> = _accounts
    val active: StateFlow<Account?> = ServiceLocator.activeAccount

    /**
     * Observers see an empty list until this first load finishes.
     */
    init { reload() }

    fun reload() {
        viewModelScope.launch {
            _accounts.value = ServiceLocator.accounts.accounts()
            ServiceLocator.refreshActiveAccount()
        }
    }

    fun switchTo(userId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            ServiceLocator.switchAccount(userId)
            _accounts.value = ServiceLocator.accounts.accounts()
            onDone()
        }
    }

    fun signOut(userId: String, onEmpty: () -> Unit) {
        viewModelScope.launch {
            ServiceLocator.signOut(userId)
            val rest = ServiceLocator.accounts.accounts()
            _accounts.value = rest
            // The caller's onEmpty runs only when signing out leaves no stored account.
            if (rest.isEmpty()) onEmpty()
        }
    }
}
