package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.material3.Button
import cz.quavimex.tv.data.GenreTag

/**
 * Draws one genre button per position; the item at that position is looked up on each composition.
 */
private class PersonalTabItemContent(
    private val items: List<GenreTag>,
    private val onGenre: (GenreTag) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val genre = items[p2]
        // Remembered on both the callback and the genre so that the button's click action is
        // rebuilt only when either of them changes.
        val genreAction = remember(onGenre, genre) { PersonalTabGenreAction(onGenre, genre) }
        Button(onClick = genreAction) { PersonalTabGenreContent(genre) }
    }
}
