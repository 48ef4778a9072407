/*
 * Lays out the series catalog as a fixed-column grid sized from the available width. On request,
 * it scrolls the selected series into view and focuses its tile. It reads the filtered list
 * through a State and shares selectedId, showTmdbPanel and tmdbAutoCenterPending with its caller.
 * Focusing a tile updates the selection and hides the categories, clicking a tile opens the
 * series, and moving left from a first-column tile closes the TMDB panel and opens the categories.
 * The centering effect consumes the pending flag by clearing it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbMedia

internal class TvSeriesCatalogBoxContent(
    private val catalogGridState: LazyGridState,
    private val showTmdbPanel: MutableState<Boolean>,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
    private val filteredItems: State<List<SeriesItem>>,
    private val selectedId: MutableState<String>,
    private val tileFocusRequesters: List<FocusRequester>,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val selectedSeries: SeriesItem?,
    private val onHideCategories: () -> Unit,
    private val onOpenCategories: () -> Unit,
    private val onOpenSeries: (SeriesItem) -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Column count follows the available width
        val gridColumns = when {
            // Branches are checked from the top, so the first match wins; for example, a width of
            // 1100dp gives 5 columns.
            maxWidth >= 1400.dp -> 7
            maxWidth >= 1200.dp -> 6
            maxWidth >= 1000.dp -> 5
            maxWidth >= 760.dp -> 4
            maxWidth >= 620.dp -> 3
            else -> 2
        }
        // Restarts when panel visibility, the pending flag, the column count or the list size
        // changes, so a reflow or refiltered list retries centering while the flag is set.
        LaunchedEffect(
            showTmdbPanel.value,
            tmdbAutoCenterPending.value,
            gridColumns,
            filteredItems.value.size,
        ) {
            // Leaves the pending flag set when the panel is hidden, so centering runs once it
            // shows.
            if (!showTmdbPanel.value || !tmdbAutoCenterPending.value) return@LaunchedEffect
            val index = filteredItems.value.indexOfFirst { it.seriesId == selectedId.value }
            if (index >= 0) {
                // Scrolls to the first item in the selected row; for example, index 13 with 5
                // columns scrolls to index 10.
                catalogGridState.scrollToItem((index / gridColumns) * gridColumns)
                // The requester list may be shorter than the items, and a failing focus request is
                // swallowed so the flag still gets cleared.
                tileFocusRequesters.getOrNull(index)?.let { runCatching { it.requestFocus() } }
            }
            // Cleared even when the selected id is not in the list, so later changes do not retry.
            tmdbAutoCenterPending.value = false
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(gridColumns),
            modifier = Modifier.fillMaxSize(),
            state = catalogGridState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val seriesList = filteredItems.value
            // Each key pairs the id with the position, so a series listed twice still gets unique
            // grid keys.
            itemsIndexed(
                items = seriesList,
                key = { index, series -> "${series.seriesId}#$index" },
            ) { index, item ->
                val media = displayMetadata[item.seriesId]
                // For example, with 4 columns, indices 0, 4 and 8 are left-edge tiles.
                val isLeftEdge = index % gridColumns == 0
                val requester = tileFocusRequesters.getOrNull(index)
                // Tiles past the end of the requester list get no requester and cannot receive
                // programmatic focus.
                val modifier = requester?.let { Modifier.focusRequester(it) } ?: Modifier
                TvCatalogTile(
                    modifier = modifier,
                    title = media?.title ?: item.name,
                    subtitle = buildCardLine(media),
                    imageUrl = seriesArtworkUrl(item, media),
                    selected = item.seriesId == selectedSeries?.seriesId,
                    onFocused = remember(selectedId, item, onHideCategories) {
                        {
                            selectedId.value = item.seriesId
                            onHideCategories()
                        }
                    },
                    // Only tiles in the first column can move left into the categories
                    onMoveLeft = if (isLeftEdge) {
                        remember(showTmdbPanel, onOpenCategories) {
                            {
                                // Hides the TMDB panel before the categories open.
                                showTmdbPanel.value = false
                                onOpenCategories()
                            }
                        }
                    } else {
                        null
                    },
                    onClick = remember(selectedId, item, onOpenSeries) {
                        {
                            selectedId.value = item.seriesId
                            onOpenSeries(item)
                        }
                    },
                )
            }
        }
    }
}
