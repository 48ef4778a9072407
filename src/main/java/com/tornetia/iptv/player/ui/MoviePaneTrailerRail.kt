/*
 * Renders the movie pane's trailer row. It keeps the filtered movies whose metadata reports a
 * trailer, or the first 20 filtered movies when none do. Choosing a poster always sets featuredId
 * first. It then opens the primary trailer if the metadata has one, or puts the movie in
 * detailItem otherwise.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

internal class MoviePaneTrailerRail(
    private val profile: DeviceProfile,
    private val displayMetadata: Map<String, TmdbMedia>,
    private val filteredItems: State<List<VodItem>>,
    private val onOpenTrailer: (TmdbTrailer, String) -> Unit,
    private val featuredId: MutableState<String>,
    private val detailItem: MutableState<VodItem?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading filteredItems.value during composition makes this row recompose when the list
        // changes. Movies with no metadata entry, or with hasTrailer not true, are dropped, and
        // this list has no cap.
        val trailerVisibleItems = filteredItems.value.filter { displayMetadata[it.streamId]?.hasTrailer == true }
        // Without any trailer metadata, fall back to the first filtered movies
        val railItems = if (trailerVisibleItems.isEmpty()) {
            // For example, 50 filtered movies with none flagged gives the first 20, while 3
            // flagged movies gives exactly those 3.
            filteredItems.value.take(20)
        } else trailerVisibleItems
        PosterRail(
            title = "Con trailer",
            profile = profile,
            items = railItems,
            modifier = TrailerRailItemKey,
            metadata = displayMetadata,
            onSelect = { movie ->
                featuredId.value = movie.streamId
                val trailer = displayMetadata[movie.streamId]?.primaryTrailer
                if (trailer != null) {
                    // The trailer title uses the metadata title and falls back to the item name.
                    onOpenTrailer(trailer, displayMetadata[movie.streamId]?.title ?: movie.name)
                } else {
                    // Reached for fallback movies and for any movie whose metadata lacks a primary
                    // trailer, even when hasTrailer is true.
                    detailItem.value = movie
                }
            }
        )
    }
}
