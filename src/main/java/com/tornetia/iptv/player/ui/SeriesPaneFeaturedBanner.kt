/*
 * Builds the hero banner for the series pane from an optional featured series and its optional
 * TMDB metadata. Missing values fall back to the series name, then to fixed Spanish text. Both
 * buttons call the open-series callback, except that the secondary button opens the primary
 * trailer when one exists.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer

internal class SeriesPaneFeaturedBanner(
    private val featuredMeta: TmdbMedia?,
    private val featured: SeriesItem?,
    private val onOpenSeries: (SeriesItem) -> Unit,
    private val onOpenTrailer: (TmdbTrailer, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HeroBanner(
            title = featuredMeta?.title ?: featured?.name ?: "Sin contenido",
            metaLine = buildMetaLine(featuredMeta),
            overview = featuredMeta?.overview ?: "Explora series con metadata TMDB y trailers.",
            posterUrl = featured?.let { item -> seriesArtworkUrl(item, featuredMeta) },
            backdropUrl = featured?.let { item -> seriesBackdropUrl(item, featuredMeta) },
            primaryLabel = "Reproducir",
            onPrimary = { featured?.let(onOpenSeries) },
            secondaryLabel = if (featuredMeta?.primaryTrailer != null) "Trailer" else "Episodios",
            onSecondary = {
                if (featuredMeta?.primaryTrailer != null) {
                    onOpenTrailer(featuredMeta.primaryTrailer, featuredMeta.title)
                } else {
                    // With no trailer, the secondary button behaves like the primary one, and with
                    // no featured series both buttons do nothing.
                    featured?.let(onOpenSeries)
                }
            }
        )
    }
}
