/*
 * Finishes a seek-bar drag by seeking to the pending position, then clears the dragging flag.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SeekCommitAction(
    private val exoPlayer: ExoPlayer?,
    private val draggingSeekBar: MutableState<Boolean>,
    private val pendingSeekPositionMs: MutableState<Long>,
    private val playbackPositionMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // A commit with no drag in progress does not seek, so a stray release cannot move
        // playback.
        if (draggingSeekBar.value) {
            exoPlayer?.seekTo(pendingSeekPositionMs.value)
            // Shows the target position at once, even when the player is null.
            playbackPositionMs.value = pendingSeekPositionMs.value
        }
        draggingSeekBar.value = false
    }
}
