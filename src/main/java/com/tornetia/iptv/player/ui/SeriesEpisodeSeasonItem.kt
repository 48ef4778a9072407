/*
 * Renders one season chip in a lazy list. It reads the season at the given index and compares it
 * with the shared selected-season state to pick a highlighted or plain style. A click writes that
 * season back into the state, so every chip recomposes against the new selection.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SeriesEpisodeSeasonItem(
    private val items: List<Int>,
    private val selectedSeason: MutableState<Int>,
    private val denseLayout: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val season = items[index]
        // Reading selectedSeason.value here makes this chip recompose whenever another chip
        // changes the selection.
        val selected = season == selectedSeason.value
        Surface(
            modifier = Modifier.clickable { selectedSeason.value = season },
            shape = RoundedCornerShape(12.dp),
            color = if (selected) Color(0xFF365B82) else Color(0x5B172132),
            border = BorderStroke(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) Color(0xFFD9F3FF) else Color(0x2FFFFFFF)
            )
        ) {
            Text(
                // Seasons without a positive number get a generic label
                text = if (season > 0) "Temporada $season" else "Sin número",
                modifier = Modifier.padding(
                    horizontal = if (denseLayout) 10.dp else 12.dp,
                    vertical = if (denseLayout) 8.dp else 9.dp
                ),
                style = if (denseLayout) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
