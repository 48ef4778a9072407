/*
 * Selects the tile's series by seriesId before running the caller's hide-categories action, so the
 * selection is already set when categories hide.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.SeriesItem

internal class TvSeriesHideCategories(
    private val series: SeriesItem,
    private val onHideCategories: () -> Unit,
    private val selectedId: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selectedId.value = series.seriesId
        onHideCategories()
    }
}
