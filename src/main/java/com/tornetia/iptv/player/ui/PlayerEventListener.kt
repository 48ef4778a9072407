/*
 * Turns ExoPlayer callbacks into Compose state and runs playback recovery. Live playback on the
 * Exo engine (isLivePlayback and not useVlcForLive) copies state, position and buffer into the
 * live fields and tracks continuous READY time. Other playback copies its state into the VOD
 * fields. Retry and source-down counters go back to zero when the player reaches READY while
 * playing, or on the first VOD frame, so they count consecutive failures. The listener requests
 * reloads by incrementing nonce states rather than by calling the player.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.tornetia.iptv.player.logging.AppLog

internal class PlayerEventListener(
    private val isLivePlayback: Boolean,
    private val useVlcForLive: Boolean,
    private val player: ExoPlayer,
    private val registerExoLiveIssueAndMaybeFallback: (String) -> Boolean,
    private val trySwitchLiveSource: () -> Boolean,
    private val context: Context,
    private val playbackEnded: MutableState<Boolean>,
    private val livePlaybackState: MutableState<Int>,
    private val liveIsPlaying: MutableState<Boolean>,
    private val liveBufferedMs: MutableState<Long>,
    private val livePositionMs: MutableState<Long>,
    private val exoReadySinceRealtimeMs: MutableState<Long>,
    private val mobileRestoreCount: MutableState<Int>,
    private val sourceDownSignalCount: MutableState<Int>,
    private val defaultTrackPrefsApplied: MutableState<Boolean>,
    private val vodPlaybackState: MutableState<Int>,
    private val vodBufferedPercent: MutableState<Int>,
    private val vodErrorRetryCount: MutableState<Int>,
    private val vodPlaybackStartRealtimeMs: MutableState<Long>,
    private val liveReloadNonce: MutableState<Int>,
    private val liveRequestNonce: MutableState<Int>,
    private val playbackDurationMs: MutableState<Long>,
    private val isPlaying: MutableState<Boolean>,
    private val vodFirstFrameRendered: MutableState<Boolean>,
    private val currentStreamId: String?,
    private val activePlaybackUrl: String?,
    private val isTvDevice: Boolean,
    private val triggerSourceDownFallback: (String) -> Unit,
    private val liveRecoveryStep: MutableState<Int>,
    private val engineAutoAllowed: Boolean,
    private val vlcFallbackStreamIds: SnapshotStateList<String>,
    private val exoPreferredStreamIds: SnapshotStateList<String>,
    private val liveEngine: MutableState<LiveEngine>,
    private val showOverlayControls: MutableState<Boolean>,
    private val liveOverlayTick: MutableState<Int>,
    private val playbackPositionMs: MutableState<Long>,
    private val pendingVodRetrySeekMs: MutableState<Long>,
    private val vodReloadNonce: MutableState<Int>,
    private val completionProgressReported: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Buffering or ready clears the ended flag; IDLE leaves it as it was.
            Player.STATE_READY, Player.STATE_BUFFERING -> playbackEnded.value = false
            Player.STATE_ENDED -> playbackEnded.value = true
        }
        if (isLivePlayback && !useVlcForLive) {
            livePlaybackState.value = playbackState
            liveIsPlaying.value = player.isPlaying
            // Clamped so these fields never hold a negative buffer or position.
            liveBufferedMs.value = player.bufferedPosition.coerceAtLeast(0L)
            livePositionMs.value = player.currentPosition.coerceAtLeast(0L)
            if (playbackState == Player.STATE_READY) {
                // The timestamp is set on the first READY (or on resuming while READY) and cleared
                // by any other state, so it measures continuous READY time.
                if (exoReadySinceRealtimeMs.value <= 0L) {
                    exoReadySinceRealtimeMs.value = SystemClock.elapsedRealtime()
                }
            } else {
                exoReadySinceRealtimeMs.value = 0L
            }
            // A playing READY state counts as recovered, so both live failure counters restart
            // from zero.
            if (playbackState == Player.STATE_READY && player.isPlaying) {
                mobileRestoreCount.value = 0
                sourceDownSignalCount.value = 0
            }
        }
        if (!isLivePlayback) {
            // Track defaults are applied on the first READY, and the flag stops them from being
            // applied again for as long as it stays true.
            if (playbackState == Player.STATE_READY && !defaultTrackPrefsApplied.value) {
                applyDefaultAudioSpanishAndDisableSubtitles(player)
                defaultTrackPrefsApplied.value = true
            }
            vodPlaybackState.value = playbackState
            vodBufferedPercent.value = player.bufferedPercentage.coerceAtLeast(0)
            if (playbackState == Player.STATE_READY && player.isPlaying) {
                vodErrorRetryCount.value = 0
                sourceDownSignalCount.value = 0
                // The start time is recorded once; later READY-and-playing transitions keep the
                // first value.
                if (vodPlaybackStartRealtimeMs.value <= 0L) vodPlaybackStartRealtimeMs.value =
                    SystemClock.elapsedRealtime()
            }
        }
        // An ended live stream escalates in order: the issue callback may take over by returning
        // true; if it doesn't, another source is tried; if that also fails, a toast is shown and
        // both nonces are incremented to request a reload.
        if (isLivePlayback && !useVlcForLive && playbackState == Player.STATE_ENDED) {
            if (!registerExoLiveIssueAndMaybeFallback("ended")) {
                if (!trySwitchLiveSource()) {
                    Toast.makeText(context, "Restableciendo señal...", Toast.LENGTH_SHORT).show()
                    liveReloadNonce.value += 1; liveRequestNonce.value += 1
                }
            }
        }
        val duration = player.duration
        // Media3 reports an unknown duration as the negative C.TIME_UNSET, which is stored here as
        // 0.
        playbackDurationMs.value = if (duration > 0L) duration else 0L
    }

    override fun onIsPlayingChanged(nowPlaying: Boolean) {
        isPlaying.value = nowPlaying
        if (isLivePlayback && !useVlcForLive) {
            liveIsPlaying.value = nowPlaying
            // Pausing breaks the continuous-READY measure, so the timestamp is cleared.
            if (!nowPlaying) {
                exoReadySinceRealtimeMs.value = 0L
            } else if (player.playbackState == Player.STATE_READY && exoReadySinceRealtimeMs.value <= 0L) {
                // Resuming while still READY starts the clock again, since no state change will.
                exoReadySinceRealtimeMs.value = SystemClock.elapsedRealtime()
            }
        }
        // Covers playback that starts without a READY state change, such as unpausing; an existing
        // start time is kept.
        if (!isLivePlayback && nowPlaying && vodPlaybackStartRealtimeMs.value <= 0L) {
            vodPlaybackStartRealtimeMs.value = SystemClock.elapsedRealtime()
        }
    }

    override fun onRenderedFirstFrame() {
        // Live playback ignores first frames; for VOD the first frame clears the source-down count
        // and shows the buffer as full.
        if (isLivePlayback) return
        vodFirstFrameRendered.value = true
        sourceDownSignalCount.value = 0
        vodBufferedPercent.value = 100
    }

    override fun onPlayerError(error: PlaybackException) {
        // Non-live playback and live playback through VLC both take this retry-or-fail path.
        if (!isLivePlayback || useVlcForLive) {
            // At most two retries: counts 0 and 1 allow a retry. A third consecutive error goes to
            // the source-down fallback unless a playing READY has reset the count in between.
            if (isRecoverableVodSourceError(error) && vodErrorRetryCount.value < 2) {
                val currentPos = player.currentPosition.coerceAtLeast(0L)
                // The seek target is the player's position if it is at least 4 s in, otherwise the
                // last stored position. For example, position 2500 with 60000 stored resumes at
                // 60000, and position 5000 resumes at 5000.
                val seekMs = currentPos.takeIf { it >= 4_000L } ?: playbackPositionMs.value.coerceAtLeast(
                    0L
                )
                pendingVodRetrySeekMs.value = seekMs
                vodErrorRetryCount.value += 1
                // The reload nonce requests a reload, and the ended and completion flags are
                // cleared so the retry starts from a not-ended state.
                vodReloadNonce.value += 1
                playbackEnded.value = false
                completionProgressReported.value = false
                AppLog.w(
                    PLAYBACK_LOG_TAG,
                    "exo vod recoverable retry count=${vodErrorRetryCount.value} seekMs=$seekMs url=$activePlaybackUrl msg=${error.message}"
                )
                Toast.makeText(context, "Restableciendo reproducción...", Toast.LENGTH_SHORT)
                    .show()
            } else {
                AppLog.e(
                    PLAYBACK_LOG_TAG,
                    "exo vod fatal error url=$activePlaybackUrl msg=${error.message}",
                    error
                )
                // Errors that are not recoverable, or that come after retries are used up, go to
                // the source-down fallback with the VOD tag.
                triggerSourceDownFallback("vod_source_down")
            }
            return
        }
        // BehindLiveWindowException: reconexión directa sin contar fallo de fuente.
        if (error.isBehindLiveWindow()) {
            AppLog.w(
                PLAYBACK_LOG_TAG,
                "exo behind-live-window recovery streamId=$currentStreamId url=$activePlaybackUrl msg=${error.message}"
            )
            liveRecoveryStep.value = 0
            liveReloadNonce.value += 1; liveRequestNonce.value += 1
            return
        }
        // On TV devices an audio sink timestamp discontinuity moves the current live stream to the
        // VLC engine instead of counting as a source failure; the helper gets the engine lists,
        // nonces and overlay state it updates.
        if (isTvDevice && isExoAudioSinkTimestampDiscontinuity(error)) {
            fallbackCurrentLiveToVlc(
                engineAutoAllowed,
                isLivePlayback,
                useVlcForLive,
                currentStreamId,
                vlcFallbackStreamIds,
                exoPreferredStreamIds,
                activePlaybackUrl,
                liveEngine,
                exoReadySinceRealtimeMs,
                liveRecoveryStep,
                liveReloadNonce,
                liveRequestNonce,
                showOverlayControls,
                liveOverlayTick,
                context,
                "audio-discontinuity",
                "Ajustando audio del canal..."
            )
            return
        }
        AppLog.w(
            PLAYBACK_LOG_TAG,
            "exo live recoverable error streamId=$currentStreamId url=$activePlaybackUrl msg=${error.message}"
        )
        // Other live errors escalate the same way as ENDED, but a failed source switch adds a
        // source-down signal. The first failure only shows a toast; the second consecutive one
        // also triggers the live source-down fallback.
        if (!registerExoLiveIssueAndMaybeFallback("error")) {
            if (!trySwitchLiveSource()) {
                sourceDownSignalCount.value += 1
                if (sourceDownSignalCount.value >= 2) triggerSourceDownFallback("live_exo_down")
                Toast.makeText(context, "No se pudo cambiar de fuente para esta señal.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
