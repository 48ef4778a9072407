/*
 * Action for moving to the next episode: it hides the next-episode prompt, reports the current
 * episode's progress through emitVodProgress, then calls the supplied next-episode callback.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class PlayerScreenPlayNextAction(
    private val onPlayNextEpisode: () -> Unit,
    private val showNextEpisodePromptState: MutableState<Boolean>,
    private val isLivePlayback: Boolean,
    private val exoPlayer: ExoPlayer,
    private val onVodProgress: (Long, Long, Boolean) -> Unit,
    private val playbackPositionMsState: MutableState<Long>,
    private val playbackDurationMsState: MutableState<Long>,
    private val playbackEndedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNextEpisodePromptState.value = false
        // Emitir el progreso del episodio actual antes de pasar al siguiente.
        emitVodProgress(
            isLivePlayback,
            exoPlayer,
            onVodProgress,
            playbackPositionMsState,
            playbackDurationMsState,
            playbackEndedState,
            true,
        )
        // Runs after the report, so progress is emitted for the current episode before the
        // callback moves on.
        onPlayNextEpisode()
    }
}
