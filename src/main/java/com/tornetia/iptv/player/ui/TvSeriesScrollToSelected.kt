/*
 * Suspend block for the series grid's centering effect, run with a CoroutineScope receiver. It
 * follows the same steps as the movie grid's effect, matching on seriesId. When the panel is
 * closed or the selection is absent from the list, it gives up and clears the pending flag. With
 * no pending request it does nothing. Otherwise it scrolls, focuses the selected tile and clears
 * the flag.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.tornetia.iptv.player.data.SeriesItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class TvSeriesScrollToSelected(
    private val columns: Int,
    private val showTmdbPanel: MutableState<Boolean>,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
    private val filteredItems: State<List<SeriesItem>>,
    private val catalogGridState: LazyGridState,
    private val tileFocusRequesters: List<FocusRequester>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!showTmdbPanel.value) {
            tmdbAutoCenterPending.value = false
            return
        }
        if (!tmdbAutoCenterPending.value) return
        if (selectedId.value.isBlank()) return
        val items = filteredItems.value
        if (items.isEmpty()) return

        val index = items.indexOfFirst { it.seriesId == selectedId.value }
        if (index < 0) {
            tmdbAutoCenterPending.value = false
            return
        }

        // Anchors two rows above the selection: with 4 columns, index 9 scrolls to item 1, and
        // scrollOffset 0 puts that item's top at the start of the viewport.
        val anchor = (index - columns * 2).coerceAtLeast(0)
        runCatching {
            catalogGridState.animateScrollToItem(anchor, scrollOffset = 0)
        }
        delay(70)
        runCatching { tileFocusRequesters.getOrNull(index)?.requestFocus() }
        tmdbAutoCenterPending.value = false
    }
}
