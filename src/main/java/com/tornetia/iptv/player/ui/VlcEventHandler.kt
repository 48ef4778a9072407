/*
 * Translates one libVLC MediaPlayer event into updates of caller-owned Compose state for live
 * playback, and is run as a plain function with one instance per event. Opening, Buffering and
 * progress events keep playback state and the progress timestamps current, and Playing resets all
 * recovery counters. EndReached and EncounteredError register a source-down signal, then escalate:
 * a quiet VLC restart first, then a switch to another live source, and only when both return false
 * a toast plus either a forced reload or a further down signal. The class holds no state of its
 * own beyond the references it is given.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.tornetia.iptv.player.logging.AppLog
import org.videolan.libvlc.MediaPlayer

// livePlaybackState takes Media3's Player state codes, as on the Exo path.
internal class VlcEventHandler(
    private val event: MediaPlayer.Event,
    private val player: MediaPlayer,
    private val currentStreamId: String,
    private val isTvDevice: Boolean,
    private val isAmlogicDevice: Boolean,
    private val mainHandler: Handler,
    private val registerSourceDownSignal: (String, Int) -> Unit,
    private val activePlaybackUrl: String,
    private val attemptQuietVlcRestart: (String) -> Boolean,
    private val trySwitchLiveSource: () -> Boolean,
    private val context: Context,
    private val livePlaybackState: MutableState<Int>,
    private val liveIsPlaying: MutableState<Boolean>,
    private val liveLastBufferingPercent: MutableState<Float>,
    private val vlcBufferPlateauSinceMs: MutableState<Long>,
    private val liveLastProgressRealtimeMs: MutableState<Long>,
    private val liveBufferedMs: MutableState<Long>,
    private val liveRecoveryStep: MutableState<Int>,
    private val vlcQuickRestartCount: MutableState<Int>,
    private val vlcBufferDropCount: MutableState<Int>,
    private val vlcStallRestartCount: MutableState<Int>,
    private val vlcLastAudioProgressRealtimeMs: MutableState<Long>,
    private val livePositionMs: MutableState<Long>,
    private val liveSourceIndex: MutableState<Int>,
    private val liveReloadNonce: MutableState<Int>,
    private val liveRequestNonce: MutableState<Int>,
) : () -> Unit {
    /**
     * Event types other than the seven handled below are ignored.
     */
    override fun invoke() {
        when (event.type) {
            MediaPlayer.Event.Opening -> {
                livePlaybackState.value = Player.STATE_BUFFERING
                liveIsPlaying.value = false
                // -1 marks that no buffering sample has arrived yet, so the next Buffering event
                // always counts as progress.
                liveLastBufferingPercent.value = -1f
                vlcBufferPlateauSinceMs.value = 0L
                liveLastProgressRealtimeMs.value = SystemClock.elapsedRealtime()
            }

            MediaPlayer.Event.Buffering -> {
                livePlaybackState.value = Player.STATE_BUFFERING
                liveBufferedMs.value = event.buffering.toLong()
                val nowRealtime = SystemClock.elapsedRealtime()
                // Negative percentages are clamped to 0 before they are compared.
                val bufferingPercent = event.buffering.coerceAtLeast(0f)
                // Counts as progress on the first sample, a rise of more than 0.5 points or a fall
                // of more than 1 point; with a last value of 40.0, 40.4 is not progress while 40.6
                // and 38.9 are, so small jitter leaves liveLastProgressRealtimeMs unchanged.
                val isTransientProgress =
                    liveLastBufferingPercent.value < 0f ||
                        bufferingPercent > liveLastBufferingPercent.value + 0.5f ||
                        bufferingPercent < liveLastBufferingPercent.value - 1f
                if (isTransientProgress) {
                    liveLastProgressRealtimeMs.value = nowRealtime
                }
                liveLastBufferingPercent.value = bufferingPercent
                // At 96% or above the plateau start time is set once and kept across later high
                // samples; any sample below 96 resets it to 0, meaning no plateau.
                if (bufferingPercent >= 96f) {
                    if (vlcBufferPlateauSinceMs.value <= 0L) {
                        vlcBufferPlateauSinceMs.value = nowRealtime
                    }
                } else {
                    vlcBufferPlateauSinceMs.value = 0L
                }
            }

            MediaPlayer.Event.Playing -> {
                livePlaybackState.value = Player.STATE_READY
                liveIsPlaying.value = true
                // A successful start clears the recovery step, plateau and all three restart and
                // drop counters, so escalation starts afresh on the next failure.
                liveRecoveryStep.value = 0
                liveLastBufferingPercent.value = -1f
                vlcBufferPlateauSinceMs.value = 0L
                vlcQuickRestartCount.value = 0
                vlcBufferDropCount.value = 0
                vlcStallRestartCount.value = 0
                liveLastProgressRealtimeMs.value = SystemClock.elapsedRealtime()
                // Audio progress time starts equal to the general progress time.
                vlcLastAudioProgressRealtimeMs.value = liveLastProgressRealtimeMs.value
                // Tries the preferred audio track at once; the log line is written only when the
                // call returns true.
                if (preferSpanishAudioTrack(player)) {
                    Log.d(PLAYBACK_LOG_TAG, "vlc selected preferred audio track streamId=$currentStreamId")
                }
                // Two delayed retries at 750 ms and 1800 ms are skipped only when the device is
                // both a TV and Amlogic.
                if (!isTvDevice || !isAmlogicDevice) {
                    mainHandler.postDelayed({
                        if (preferSpanishAudioTrack(player)) {
                            AppLog.i(
                                PLAYBACK_LOG_TAG,
                                "vlc delayed audio track retry streamId=$currentStreamId delayMs=750",
                            )
                        }
                    }, 750L)
                    mainHandler.postDelayed({
                        if (preferSpanishAudioTrack(player)) {
                            AppLog.i(
                                PLAYBACK_LOG_TAG,
                                "vlc delayed audio track retry streamId=$currentStreamId delayMs=1800",
                            )
                        }
                    }, 1800L)
                }
            }

            MediaPlayer.Event.TimeChanged -> {
                // Negative times are clamped to 0.
                livePositionMs.value = event.timeChanged.coerceAtLeast(0L)
                liveLastProgressRealtimeMs.value = SystemClock.elapsedRealtime()
            }

            MediaPlayer.Event.Paused -> {
                liveIsPlaying.value = false
            }

            // Position changes refresh only the progress timestamp, not livePositionMs.
            MediaPlayer.Event.PositionChanged -> {
                liveLastProgressRealtimeMs.value = SystemClock.elapsedRealtime()
            }

            MediaPlayer.Event.EndReached -> {
                livePlaybackState.value = Player.STATE_ENDED
                liveIsPlaying.value = false
                // Weight 3 here against 2 for errors; registerSourceDownSignal decides what the
                // number means.
                registerSourceDownSignal("live_vlc_ended", 3)
                AppLog.w(
                    PLAYBACK_LOG_TAG,
                    "vlc ended streamId=$currentStreamId index=${liveSourceIndex.value} url=$activePlaybackUrl",
                )
                // A quiet restart is tried first; if it returns false a source switch follows, and
                // if that also fails a toast is shown and both nonces are incremented.
                if (!attemptQuietVlcRestart("ended")) {
                    val switched = trySwitchLiveSource()
                    if (!switched) {
                        Toast.makeText(context, "Restableciendo se\u00f1al...", Toast.LENGTH_SHORT).show()
                        liveReloadNonce.value += 1
                        liveRequestNonce.value += 1
                    }
                }
            }

            MediaPlayer.Event.EncounteredError -> {
                livePlaybackState.value = Player.STATE_IDLE
                liveIsPlaying.value = false
                registerSourceDownSignal("live_vlc_error", 2)
                AppLog.w(
                    PLAYBACK_LOG_TAG,
                    "vlc error streamId=$currentStreamId index=${liveSourceIndex.value} url=$activePlaybackUrl",
                )
                // Same escalation as EndReached, but when no switch is possible no nonce changes;
                // a third down signal with weight 1 is registered instead.
                if (!attemptQuietVlcRestart("error")) {
                    val switched = trySwitchLiveSource()
                    if (!switched) {
                        Toast.makeText(
                            context,
                            "No se pudo cambiar de fuente para esta senal.",
                            Toast.LENGTH_SHORT,
                        ).show()
                        registerSourceDownSignal("live_vlc_error_no_switch", 1)
                    }
                }
            }

            else -> Unit
        }
    }
}
