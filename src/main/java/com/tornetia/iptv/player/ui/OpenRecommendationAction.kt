/*
 * Handles choosing a recommendation from its sheet. It closes the sheet, calls emitVodProgress
 * with force false only for non-live playback, then passes the id to onOpenRecommendation.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

fun openRecommendationFromSheet(
    recommendationId: String,
    isLivePlayback: Boolean,
    onOpenRecommendation: (String) -> Unit,
    showRecommendationsSheet: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    onVodProgress: (Long, Long, Boolean) -> Unit,
    playbackPositionMs: MutableState<Long>,
    playbackDurationMs: MutableState<Long>,
    playbackEnded: MutableState<Boolean>,
) {
    showRecommendationsSheet.value = false
    // Live playback skips the progress call entirely, so inside this branch isLivePlayback is
    // always false when passed on.
    if (!isLivePlayback) {
        emitVodProgress(
            isLivePlayback,
            exoPlayer,
            onVodProgress,
            playbackPositionMs,
            playbackDurationMs,
            playbackEnded,
            force = false,
        )
    }
    // Runs last, so the sheet is already closed and progress already sent when the recommendation
    // opens.
    onOpenRecommendation(recommendationId)
}
