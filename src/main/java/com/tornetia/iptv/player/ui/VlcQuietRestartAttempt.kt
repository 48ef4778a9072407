/*
 * Decides whether a VLC stream may restart quietly, allowing only a limited number of restarts
 * that come close together. Each call is timed with the monotonic clock. On success it records the
 * watchdog time and bumps both nonces so readers of that state see new values.
 */
package com.tornetia.iptv.player.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.logging.AppLog

internal class VlcQuietRestartAttempt(
    private val quickRestartWindowMs: Long,
    private val maxQuickRestarts: Int,
    private val currentStreamId: String,
    private val activePlaybackUrl: String,
    private val vlcLastRestartRealtimeMs: MutableState<Long>,
    private val vlcQuickRestartCount: MutableState<Int>,
    private val vlcWatchdogLastRestartMs: MutableState<Long>,
    private val liveReloadNonce: MutableState<Int>,
    private val liveRequestNonce: MutableState<Int>
) : (String) -> Boolean {
    // Counts restarts that fall within the quick-restart window; returns false once the limit is exceeded.
    override fun invoke(reason: String): Boolean {
        // With a 10000 ms window and a limit of 3, restarts at 1 s, 4 s and 8 s count 1, 2 and 3
        // and are allowed. A fourth restart at 12 s counts 4 and is refused.
        val now = SystemClock.elapsedRealtime()
        vlcQuickRestartCount.value = if (
            vlcLastRestartRealtimeMs.value > 0L &&
            (now - vlcLastRestartRealtimeMs.value) <= quickRestartWindowMs
        ) {
            vlcQuickRestartCount.value + 1
        } else {
            // The count goes back to 1 on the first call, when the last time is 0, or when the gap
            // is longer than the window.
            1
        }
        // The time is saved even on a refused call, so fast repeated attempts keep raising the
        // count.
        vlcLastRestartRealtimeMs.value = now

        if (vlcQuickRestartCount.value <= maxQuickRestarts) {
            vlcWatchdogLastRestartMs.value = now
            AppLog.w(
                PLAYBACK_LOG_TAG,
                "vlc quick-restart streamId=$currentStreamId reason=$reason " +
                    "count=${vlcQuickRestartCount.value} url=$activePlaybackUrl"
            )
            liveReloadNonce.value += 1
            liveRequestNonce.value += 1
            return true
        }
        return false
    }
}
