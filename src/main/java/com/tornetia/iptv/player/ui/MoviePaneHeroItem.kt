/*
 * Builds the hero banner at the top of the movie pane from the featured movie and its optional
 * TmdbMedia metadata. The title uses the metadata title first, then the item name, then a fixed
 * placeholder. Poster and backdrop URLs are only computed when a featured item exists. Play runs
 * through HeroMovieAction, and the secondary button runs through HeroDetailsAction, which shares
 * detailItem with the rails.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

internal class MoviePaneHeroItem(
    private val featuredMeta: TmdbMedia?,
    private val featured: VodItem?,
    private val featuredOverview: String?,
    private val onOpenMovie: (VodItem) -> Unit,
    private val onOpenTrailer: (TmdbTrailer, String) -> Unit,
    private val detailItem: MutableState<VodItem?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Remembered on featured and onOpenMovie, so the banner keeps one play action until either
        // changes; featured may be null here.
        val onWatch = remember(featured, onOpenMovie) {
            HeroMovieAction(featured, onOpenMovie)
        }
        // For example, with no metadata and a null featured, the title is "Sin contenido", both
        // URLs are null and the secondary label is "Detalles".
        HeroBanner(
            title = featuredMeta?.title ?: featured?.name ?: "Sin contenido",
            metaLine = buildMetaLine(featuredMeta),
            overview = featuredOverview,
            posterUrl = featured?.let { movieArtworkUrl(it, featuredMeta) },
            backdropUrl = featured?.let { movieBackdropUrl(it, featuredMeta) },
            onPrimary = onWatch,
            primaryLabel = "Reproducir",
            onSecondary = HeroDetailsAction(featuredMeta, onOpenTrailer, featured, detailItem),
            // The secondary action opens the trailer when one is known, otherwise the details
            secondaryLabel = if (featuredMeta?.primaryTrailer != null) "Trailer" else "Detalles"
        )
    }
}
