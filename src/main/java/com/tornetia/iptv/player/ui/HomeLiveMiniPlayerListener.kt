/*
 * Keeps the home screen's live mini preview playing by reacting to end of stream and player
 * errors, either by re-preparing in place or by moving on through switchToNextSource. The source
 * index, counters and nonce are caller-owned MutableState objects, so every write here is seen by
 * composition. A plain error reports a failure and advances. A behind-live-window error is retried
 * once in place, then reported as a loop and advanced. Error-driven advances stop while
 * miniPreviewDisabled is true.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.tornetia.iptv.player.logging.AppLog

internal class HomeLiveMiniPlayerListener(
    private val activePlaybackUrl: String?,
    private val sourceIndex: MutableState<Int>,
    private val playbackCandidates: List<String>,
    private val activePlaybackUrlRaw: String?,
    private val behindLiveRecoveryCount: MutableState<Int>,
    private val recoveryStep: MutableState<Int>,
    private val reloadNonce: MutableState<Int>,
    private val registerMiniFailure: (String) -> Unit,
    private val player: ExoPlayer,
    private val miniPreviewDisabled: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // A stream that ends is handled like a dead source. The next candidate is tried without
        // reporting a failure, whatever miniPreviewDisabled holds.
        if (playbackState == Player.STATE_ENDED) {
            AppLog.i(PLAYBACK_LOG_TAG, "mini ended index=${sourceIndex.value} url=${activePlaybackUrl}")
            switchToNextSource(
                candidates = playbackCandidates,
                activeUrlRaw = activePlaybackUrlRaw,
                behindCount = behindLiveRecoveryCount,
                recoveryStep = recoveryStep,
                reloadNonce = reloadNonce,
                sourceIndex = sourceIndex,
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (isMiniBehindLiveWindow(error)) {
            // The count persists in shared state, so the first such error reads 1 and retries in
            // place, while the second reads 2 and switches.
            behindLiveRecoveryCount.value += 1
            AppLog.w(PLAYBACK_LOG_TAG, "mini behind-live-window recover index=${sourceIndex.value} count=${behindLiveRecoveryCount.value} url=${activePlaybackUrl}")
            // First occurrence: jump back to the live edge on the same source; afterwards move on.
            if (behindLiveRecoveryCount.value <= 1) {
                // After an error ExoPlayer sits idle, so prepare() is required to load again.
                // runCatching keeps an exception from escaping the callback.
                runCatching {
                    player.seekToDefaultPosition()
                    player.prepare()
                }
            } else {
                registerMiniFailure("behind_live_window_loop")
                // The flag is read only after the failure is reported, so the failure is always
                // recorded. Returning here also skips the report at the end of this branch.
                if (miniPreviewDisabled.value) return
                switchToNextSource(
                    candidates = playbackCandidates,
                    activeUrlRaw = activePlaybackUrlRaw,
                    behindCount = behindLiveRecoveryCount,
                    recoveryStep = recoveryStep,
                    reloadNonce = reloadNonce,
                    sourceIndex = sourceIndex,
                )
            }
            // Runs after either branch unless an early return fired, so a second occurrence
            // records both behind_live_window_loop and behind_live_window.
            registerMiniFailure("behind_live_window")
        } else {
            AppLog.w(PLAYBACK_LOG_TAG, "mini error recoverable index=${sourceIndex.value} url=${activePlaybackUrl} msg=${error.message}")
            registerMiniFailure("error")
            if (miniPreviewDisabled.value) return
            switchToNextSource(
                candidates = playbackCandidates,
                activeUrlRaw = activePlaybackUrlRaw,
                behindCount = behindLiveRecoveryCount,
                recoveryStep = recoveryStep,
                reloadNonce = reloadNonce,
                sourceIndex = sourceIndex,
            )
        }
    }
}
