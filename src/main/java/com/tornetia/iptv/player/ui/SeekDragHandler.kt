/*
 * Turns a seek-bar drag fraction into a pending position in milliseconds and marks a drag as
 * active.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class SeekDragHandler(
    private val effectiveDurationMs: Long,
    private val draggingSeekBar: MutableState<Boolean>,
    private val pendingSeekPositionMs: MutableState<Long>
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        draggingSeekBar.value = true
        // With a 120000 ms duration, fraction 0.25 gives 30000, and a negative fraction gives 0.
        pendingSeekPositionMs.value = (fraction * effectiveDurationMs).toLong().coerceAtLeast(0L)
    }
}
