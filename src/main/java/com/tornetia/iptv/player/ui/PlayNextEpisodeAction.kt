/*
 * Two entry points for the play-next action with the same steps: a top-level function and a class
 * usable as a () -> Unit. Each hides the next-episode prompt, calls emitVodProgress with force
 * true, then calls onPlayNextEpisode, in that order. Unlike the recommendation path, neither one
 * checks isLivePlayback before the progress call.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

fun onPlayNextClicked(
    onPlayNextEpisode: () -> Unit,
    showNextEpisodePrompt: MutableState<Boolean>,
    isLivePlayback: Boolean,
    exoPlayer: ExoPlayer,
    onVodProgress: (Long, Long, Boolean) -> Unit,
    playbackPositionMs: MutableState<Long>,
    playbackDurationMs: MutableState<Long>,
    playbackEnded: MutableState<Boolean>,
) {
    showNextEpisodePrompt.value = false
    // Unlike opening a recommendation, this passes force = true, and isLivePlayback goes through
    // unchecked.
    emitVodProgress(
        isLivePlayback,
        exoPlayer,
        onVodProgress,
        playbackPositionMs,
        playbackDurationMs,
        playbackEnded,
        force = true,
    )
    onPlayNextEpisode()
}

/**
 * Takes the same arguments as onPlayNextClicked, except that the ExoPlayer may be null, and passes
 * them to emitVodProgress unchanged.
 */
internal class PlayNextEpisodeAction(
    private val onPlayNextEpisode: () -> Unit,
    private val showNextEpisodePrompt: MutableState<Boolean>,
    private val isLivePlayback: Boolean,
    private val exoPlayer: ExoPlayer?,
    private val onVodProgress: (Long, Long, Boolean) -> Unit,
    private val playbackPositionMs: MutableState<Long>,
    private val playbackDurationMs: MutableState<Long>,
    private val playbackEnded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNextEpisodePrompt.value = false
        // The positional true here is the force argument, matching onPlayNextClicked.
        emitVodProgress(
            isLivePlayback,
            exoPlayer,
            onVodProgress,
            playbackPositionMs,
            playbackDurationMs,
            playbackEnded,
            true
        )
        onPlayNextEpisode()
    }
}
