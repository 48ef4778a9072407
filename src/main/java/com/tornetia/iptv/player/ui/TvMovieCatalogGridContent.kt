/*
 * Supplies the item content for the movie LazyVerticalGrid: one MovieTileSmart per filtered movie,
 * wired to shared selection state. Focusing a tile selects it and, while the TMDB panel is open,
 * raises tmdbAutoCenterPending for the effect in TvMovieCatalogBoxContent. Clicks follow a
 * select-then-open sequence, and a long click opens at once.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem

internal class TvMovieCatalogGridContent(
    private val filteredItems: State<List<VodItem>>,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val columns: Int,
    private val tileFocusRequesters: List<FocusRequester>,
    private val selectedMovie: VodItem?,
    private val selectedId: MutableState<String>,
    private val onHideCategories: () -> Unit,
    private val showTmdbPanel: MutableState<Boolean>,
    private val onOpenCategories: () -> Unit,
    private val onOpenMovie: (VodItem) -> Unit,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
    private val armedMovieId: MutableState<String>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(gridScope: LazyGridScope) {
        val gridItems = filteredItems.value
        // Keys combine id and position, so duplicate ids in the list still get distinct keys.
        // tileFocusRequesters must have at least as many entries as the list, because it is
        // indexed directly.
        gridScope.itemsIndexed(
            items = gridItems,
            key = { index, movie -> "${movie.id}#$index" }
        ) { index, movie ->
            MovieTileSmart(
                movie = movie,
                metadata = displayMetadata[movie.tmdbCacheKey()],
                selected = movie.id == selectedMovie?.id,
                modifier = Modifier.fillMaxWidth().focusRequester(tileFocusRequesters[index]),
                onFocused = { item ->
                    selectedId.value = item.id
                    if (showTmdbPanel.value && !tmdbAutoCenterPending.value) {
                        tmdbAutoCenterPending.value = true
                    }
                },
                onClick = { item ->
                    if (selectedId.value != item.id) {
                        // A click on a tile other than the selected one selects and arms it
                        // without opening it.
                        selectedId.value = item.id
                        armedMovieId.value = item.id
                    } else if (armedMovieId.value == item.id) {
                        // A second click on the selected, armed tile opens it.
                        onOpenMovie(item)
                    } else {
                        // A tile selected by focus alone is not armed, so its first click only
                        // arms it and a further click opens it.
                        armedMovieId.value = item.id
                    }
                },
                onLongClick = { item ->
                    onOpenMovie(item)
                },
                onHideCategories = {
                    selectedId.value = movie.id
                    onHideCategories()
                }
            )
        }
    }
}
