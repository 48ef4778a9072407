/*
 * Watches ExoPlayer analytics for audio sink errors during live playback on TV devices and, when
 * the error is an audio timestamp discontinuity, moves the current stream over to VLC. The
 * listener keeps no state of its own; it forwards shared Compose state (engine choice, fallback
 * and Exo-preferred stream id lists, recovery step, nonces, overlay flags) into
 * fallbackCurrentLiveToVlc, which does the switching.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * currentStreamId and activePlaybackUrl are fixed at construction, so every event is handled
 * against the stream that was current when this instance was built.
 */
internal class PlayerScreenAnalyticsListener(
    private val isLivePlayback: Boolean,
    private val useVlcForLive: Boolean,
    private val isTvDevice: Boolean,
    private val engineAutoAllowed: Boolean,
    private val currentStreamId: String?,
    private val vlcFallbackStreamIds: SnapshotStateList<String>,
    private val exoPreferredStreamIds: SnapshotStateList<String>,
    private val activePlaybackUrl: String?,
    private val liveEngine: MutableState<LiveEngine>,
    private val exoReadySinceRealtimeMs: MutableState<Long>,
    private val liveRecoveryStep: MutableState<Int>,
    private val liveReloadNonce: MutableState<Int>,
    private val liveRequestNonce: MutableState<Int>,
    private val showOverlayControls: MutableState<Boolean>,
    private val liveOverlayTick: MutableState<Int>,
    private val context: Context
) : AnalyticsListener {
    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception
    ) {
        // Acts only while Exo plays live on a TV, so any other engine, device or error type is
        // ignored here.
        if (
            isLivePlayback &&
            !useVlcForLive &&
            isTvDevice &&
            isExoAudioSinkTimestampDiscontinuity(audioSinkError)
        ) {
            // engineAutoAllowed is not tested here; it is only forwarded with the rest of the
            // state.
            fallbackCurrentLiveToVlc(
                engineAutoAllowed = engineAutoAllowed,
                isLivePlayback = isLivePlayback,
                useVlcForLive = useVlcForLive,
                currentStreamId = currentStreamId,
                vlcFallbackStreamIds = vlcFallbackStreamIds,
                exoPreferredStreamIds = exoPreferredStreamIds,
                activePlaybackUrl = activePlaybackUrl,
                liveEngine = liveEngine,
                exoReadySinceRealtimeMs = exoReadySinceRealtimeMs,
                liveRecoveryStep = liveRecoveryStep,
                liveReloadNonce = liveReloadNonce,
                liveRequestNonce = liveRequestNonce,
                showOverlayControls = showOverlayControls,
                liveOverlayTick = liveOverlayTick,
                context = context,
                source = "analytics-audio-sink",
                statusMessage = "Ajustando audio del canal..."
            )
        }
    }
}
