/*
 * Lays out the movie catalog as a fixed-column lazy grid whose column count follows the available
 * width, and re-centers it when the TMDB panel asks. The caller owns every state passed in. Tile
 * callbacks in TvMovieCatalogGridContent write selectedId and tmdbAutoCenterPending. The effect
 * here reads them, scrolls, focuses the selected tile and then clears the pending flag. The same
 * list, focus requesters and grid state are handed on to TvMovieCatalogGridContent, so both
 * classes work on one shared set.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem
import kotlinx.coroutines.delay

internal class TvMovieCatalogBoxContent(
    private val catalogGridState: LazyGridState,
    private val showTmdbPanel: MutableState<Boolean>,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
    private val filteredItems: State<List<VodItem>>,
    private val selectedId: MutableState<String>,
    private val tileFocusRequesters: List<FocusRequester>,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val selectedMovie: VodItem?,
    private val onHideCategories: () -> Unit,
    private val onOpenCategories: () -> Unit,
    private val onOpenMovie: (VodItem) -> Unit,
    private val armedMovieId: MutableState<String>
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Columns step down by width: a 1100 dp box falls in the 1000 dp band and gets 5 columns,
        // anything under 620 dp gets 2, and the starting 4 is always overwritten.
        var columns = 4
        val maxWidth = boxScope.maxWidth
        if (maxWidth >= 1400.dp) columns = 7
        else if (maxWidth >= 1200.dp) columns = 6
        else if (maxWidth >= 1000.dp) columns = 5
        else if (maxWidth >= 760.dp) columns = 4
        else if (maxWidth >= 620.dp) columns = 3
        else columns = 2

        // Scroll the selected tile into view and focus it once the TMDB panel asks for re-centering
        LaunchedEffect(showTmdbPanel.value, tmdbAutoCenterPending.value, columns, filteredItems.value.size) {
            // Closing the panel drops any pending request, so a later reopen starts without one.
            if (!showTmdbPanel.value) {
                tmdbAutoCenterPending.value = false
                return@LaunchedEffect
            }
            if (!tmdbAutoCenterPending.value) return@LaunchedEffect
            if (selectedId.value.isBlank()) return@LaunchedEffect
            val items = filteredItems.value
            if (items.isEmpty()) return@LaunchedEffect

            val index = items.indexOfFirst { it.id == selectedId.value }
            // A selection missing from the current filtered list clears the request rather than
            // leaving it to run when the list size changes.
            if (index < 0) {
                tmdbAutoCenterPending.value = false
                return@LaunchedEffect
            }

            // Scrolls to two rows above the selection so it sits below the top edge: index 30 with
            // 5 columns anchors at 20, and early indexes clamp to 0.
            val anchor = (index - columns * 2).coerceAtLeast(0)
            runCatching {
                catalogGridState.animateScrollToItem(anchor)
            }
            // Gives the grid a short pause after scrolling before focus is requested, and
            // getOrNull skips indexes that have no requester.
            delay(70)
            runCatching { tileFocusRequesters.getOrNull(index)?.requestFocus() }
            // Clearing the flag changes an effect key, so the effect restarts and stops at the
            // pending check.
            tmdbAutoCenterPending.value = false
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = catalogGridState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = TvMovieCatalogGridContent(
                filteredItems,
                displayMetadata,
                columns,
                tileFocusRequesters,
                selectedMovie,
                selectedId,
                onHideCategories,
                showTmdbPanel,
                onOpenCategories,
                onOpenMovie,
                tmdbAutoCenterPending,
                armedMovieId
            )
        )
    }
}
