/*
 * Picks the play button caption: "Continuar episodio" only when lastEpisodeId is non-blank and
 * equals the selected episode's id.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.tornetia.iptv.player.data.SeriesEpisode

internal class TvSeriesDetailEpisodeLabel(
    private val lastEpisodeId: String?,
    private val selectedEpisode: SeriesEpisode?,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null selected episode never matches a set lastEpisodeId, so it shows "Reproducir
        // episodio".
        Text(
            if (lastEpisodeId.isNullOrBlank() || selectedEpisode?.episodeId != lastEpisodeId) {
                "Reproducir episodio"
            } else {
                "Continuar episodio"
            },
        )
    }
}
