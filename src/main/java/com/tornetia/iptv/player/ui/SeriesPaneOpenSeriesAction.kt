/*
 * Wraps the open-series callback. Each call first stores the series id in the shared featured-id
 * state, then passes the series on unchanged.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.SeriesItem

internal class SeriesPaneOpenSeriesAction(
    private val onOpenSeries: (SeriesItem) -> Unit,
    private val featuredIdState: MutableState<String?>
) : (SeriesItem) -> Unit {
    override fun invoke(series: SeriesItem) {
        featuredIdState.value = series.seriesId
        onOpenSeries(series)
    }
}
