/*
 * Renders the movie pane's continue-watching row as a lazy-list item. It passes the filtered list
 * and the metadata map straight to PosterRail. Picking a poster writes the movie's stream id into
 * featuredId and the movie into detailItem, the same shared state the top-pick and trailer rails
 * write.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem

internal class MoviePaneContinueWatchingRail(
    private val profile: DeviceProfile,
    private val continueWatchingFiltered: List<VodItem>,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val featuredId: MutableState<String>,
    private val detailItem: MutableState<VodItem?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Keyed on the featuredId state object, so PosterRail gets the same lambda on every
        // recomposition while that object stays the same.
        val onSelect = remember(featuredId) {
            { movie: VodItem ->
                featuredId.value = movie.streamId
                detailItem.value = movie
            }
        }
        PosterRail(
            title = "Seguir viendo",
            profile = profile,
            items = continueWatchingFiltered,
            modifier = ContinueWatchingKey,
            metadata = displayMetadata,
            onSelect = onSelect
        )
    }
}
