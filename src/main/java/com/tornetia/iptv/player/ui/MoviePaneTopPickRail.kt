package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem

internal class MoviePaneTopPickRail(
    private val profile: DeviceProfile,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val featuredId: MutableState<String>,
    private val filteredItems: State<List<VodItem>>,
    private val detailItem: MutableState<VodItem?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading the state during composition makes this rail recompose when the filtered list
        // changes. Not remembered, so the list is re-sorted on every recomposition and then capped
        // at 24.
        val topPicks = filteredItems.value
            .sortedWith(TopPickComparator(displayMetadata))
            .take(24)
        // Keyed only on featuredId, so a later instance's detailItem is not picked up.
        val onSelect = remember(featuredId) {
            { movie: VodItem ->
                featuredId.value = movie.streamId
                detailItem.value = movie
            }
        }
        PosterRail(
            title = "Top para ti",
            profile = profile,
            items = topPicks,
            modifier = TopPickKey,
            metadata = displayMetadata,
            onSelect = onSelect
        )
    }
}
