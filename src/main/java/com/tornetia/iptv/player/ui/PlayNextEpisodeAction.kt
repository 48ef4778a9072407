package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

fun onPlayNextClickedInternal(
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
    // Progress is forced and sent before the next episode starts, so it still reflects the item
    // being left.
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
