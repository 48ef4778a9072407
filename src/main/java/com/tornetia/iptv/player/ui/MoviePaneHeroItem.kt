package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

/**
 * Lazy-list item that renders the hero banner; the featured movie and its metadata may both be
 * null.
 */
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
        // The metadata title wins over the stream name; the placeholder shows only when neither is
        // present.
        val titleResult = featuredMeta?.title ?: featured?.name ?: "Sin contenido"
        val metaResult = buildMetaLine(featuredMeta)
        val overviewResult = featuredOverview
        val imageUrlResult = featured?.let { movieArtworkUrl(it, featuredMeta) }
        val backdropUrlResult = featured?.let { movieBackdropUrl(it, featuredMeta) }
        // Keyed on featured and onOpenMovie so the watch action is rebuilt only when either
        // changes; the secondary action is rebuilt on every composition.
        val onClickResult = remember(featured, onOpenMovie) {
            HeroMovieAction(featured, onOpenMovie)
        }
        val secondaryClickResult = HeroDetailsAction(featuredMeta, onOpenTrailer, featured, detailItem)
        HeroBanner(
            title = titleResult,
            metaLine = metaResult,
            overview = overviewResult,
            posterUrl = imageUrlResult,
            backdropUrl = backdropUrlResult,
            onPrimary = onClickResult,
            primaryLabel = "Reproducir",
            onSecondary = secondaryClickResult,
            // The secondary action opens the trailer when one is known, otherwise the details
            secondaryLabel = if (featuredMeta?.primaryTrailer != null) "Trailer" else "Detalles"
        )
    }
}
