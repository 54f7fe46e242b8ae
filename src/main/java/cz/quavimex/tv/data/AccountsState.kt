package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

// All signed-in accounts + the active one.
@Serializable
data class AccountsState(
    val accounts: List<Account> = emptyList(),
    val activeUserId: String? = null,
) {
    /**
     * Falls back to the first account when activeUserId is null or matches no account, so a
     * non-empty list always yields an active account.
     */
    val active: Account?
        get() = accounts.firstOrNull { it.userId == activeUserId } ?: accounts.firstOrNull()

    // Add, or replace the account with the same userId, and make it active.
    fun upsert(account: Account): AccountsState {
        // Dropping the old entry first keeps userIds unique and moves the upserted account to the
        // end of the list.
        val rest = accounts.filterNot { it.userId == account.userId }
        return AccountsState(rest + account, account.userId)
    }

    // Replace the tokens of the account with the given userId, keeping its other fields.
    fun withTokens(userId: String, accessToken: String, refreshToken: String): AccountsState =
        copy(
            accounts = accounts.map {
                if (it.userId == userId) it.copy(accessToken = accessToken, refreshToken = refreshToken)
                else it
            },
        )

    /**
     * An unknown userId leaves the state unchanged rather than pointing activeUserId at a missing
     * account.
     */
    fun switchTo(userId: String): AccountsState =
        if (accounts.none { it.userId == userId }) this else copy(activeUserId = userId)

    // Remove an account; if it was active, fall back to the first remaining one.
    fun remove(userId: String): AccountsState {
        val rest = accounts.filterNot { it.userId == userId }
        // Removing the only account leaves activeUserId null.
        val newActive = if (activeUserId == userId) rest.firstOrNull()?.userId else activeUserId
        return AccountsState(rest, newActive)
    }
}
