package cz.quavimex.tv.ui

/** Immutable navigation stack; `current` is the top. */
data class NavState(val stack: List<Screen>) {
    /**
     * Every state holds at least one screen, so current, replaceTop and back can rely on a top
     * existing.
     */
    init { require(stack.isNotEmpty()) { "Zásobník obrazovek nesmí být prázdný" } }

    /**
     * The last list element is the top of the stack.
     */
    val current: Screen get() = stack.last()

    /**
     * Pushing a screen equal to the current top returns this unchanged, so repeated navigation to
     * the same screen never stacks duplicates.
     */
    fun push(screen: Screen): NavState =
        if (screen == current) this else copy(stack = stack + screen)

    /** Nahradí obrazovku navrchu, hloubka zásobníku zůstane stejná. */
    fun replaceTop(screen: Screen): NavState =
        copy(stack = stack.dropLast(1) + screen)

    /** Nahradí celý zásobník jedinou obrazovkou. */
    fun resetTo(screen: Screen): NavState = NavState(listOf(screen))

    /** Returns a new state with the top screen popped, or null if already at root (no-op). */
    fun back(): NavState? = if (stack.size <= 1) null else copy(stack = stack.dropLast(1))

    companion object {
        fun of(screen: Screen) = NavState(listOf(screen))
    }
}
