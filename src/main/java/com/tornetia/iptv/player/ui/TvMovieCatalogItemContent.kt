/*
 * Builds one grid cell for index i. The title comes from TMDB metadata when present and falls back
 * to the item's own name. The cell's select, open and category callbacks all work on the shared
 * selection state. Each action object is remembered per tile, so recompositions reuse it while its
 * keys stay equal.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem

internal class TvMovieCatalogItemContent(
    private val items: List<VodItem>,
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
    private val armedMovieId: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val item = items[i]
        val media = displayMetadata[item.streamId]
        // With 4 columns, indices 0, 4 and 8 are first-column tiles.
        val isFirstColumn = i % columns == 0
        // If the requester list is shorter than the items, the extra tiles get no focus requester,
        // and autoCenterSelectedMovie cannot focus them.
        val focusRequester = tileFocusRequesters.getOrNull(i)
        val modifier = if (focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        val title = media?.title ?: item.name
        val cardLine = buildCardLine(media)
        val artworkUrl = movieArtworkUrl(item, media)
        // The highlight follows the selectedMovie that is passed in. A null selectedMovie
        // highlights no tile.
        val isSelected = item.streamId == selectedMovie?.streamId
        val onSelect = remember(selectedId, item, onHideCategories) {
            SelectMovieAction(item, onHideCategories, selectedId, armedMovieId)
        }
        // Only tiles in the first column can move left into the category list.
        val onOpenCategoriesAction = if (isFirstColumn) {
            remember(showTmdbPanel, onOpenCategories) {
                OpenCategoriesAction(onOpenCategories, showTmdbPanel)
            }
        } else {
            null
        }
        // The keys are state holders and callbacks, not their values, because the action reads
        // each .value when it is pressed. Changing a value therefore does not rebuild the action.
        val onOpen = remember(selectedId, item, showTmdbPanel, onOpenMovie, tmdbAutoCenterPending) {
            OpenOrArmMovieAction(
                item, onOpenMovie, selectedId, showTmdbPanel, armedMovieId, tmdbAutoCenterPending
            )
        }
        TvCatalogTile(
            modifier,
            title,
            cardLine,
            artworkUrl,
            isSelected,
            onSelect,
            onOpenCategoriesAction,
            onOpen
        )
    }

}
