/*
 * Runs as a one-shot step controlled by the pending flag. It does nothing until the panel is shown
 * and a centering request is pending. It then scrolls the grid, refocuses the selected tile and
 * clears the flag, so later runs return early.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.tornetia.iptv.player.data.VodItem
import kotlinx.coroutines.delay

// Scrolls the selected tile into view (two rows from the top) and moves focus back to it.
internal suspend fun autoCenterSelectedMovie(
    columns: Int,
    showTmdbPanel: MutableState<Boolean>,
    tmdbAutoCenterPending: MutableState<Boolean>,
    selectedId: MutableState<String>,
    filteredItems: State<List<VodItem>>,
    catalogGridState: LazyGridState,
    tileFocusRequesters: List<FocusRequester>,
) {
    if (!showTmdbPanel.value) {
        // Hiding the panel drops any pending request, so reopening it does not replay an old one.
        tmdbAutoCenterPending.value = false
        return
    }
    if (!tmdbAutoCenterPending.value || selectedId.value.isBlank() || filteredItems.value.isEmpty()) {
        return
    }

    val index = filteredItems.value.indexOfFirst { it.streamId == selectedId.value }
    if (index < 0) {
        tmdbAutoCenterPending.value = false
        return
    }

    val rowsAbove = 2
    runCatching {
        // For example, with 5 columns and index 17 the target is 17 - 10 = 7, and any index below
        // 10 clamps to 0.
        catalogGridState.animateScrollToItem((index - columns * rowsAbove).coerceAtLeast(0))
    }
    delay(70)
    runCatching {
        tileFocusRequesters.getOrNull(index)?.requestFocus()
    }
    tmdbAutoCenterPending.value = false
}
