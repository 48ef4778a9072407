/*
 * Drag-end callback that turns the horizontal total from TvSeriesDragChange into panel visibility.
 * The total is zeroed by TvSeriesDragReset at the start of each gesture.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.SeriesItem
import kotlin.jvm.internal.Ref

internal class TvSeriesDragEnd(
    private val horizontalDrag: Ref.FloatRef,
    private val selectedSeries: SeriesItem?,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
    private val showTmdbPanel: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // A drag more than 90 left (below -90) opens the panel with a centering request, but only
        // when a series is selected. A drag more than 90 right closes the panel.
        if (horizontalDrag.element < -90f && selectedSeries != null) {
            tmdbAutoCenterPending.value = true
            showTmdbPanel.value = true
        }
        if (horizontalDrag.element > 90f) {
            showTmdbPanel.value = false
        }
    }
}
