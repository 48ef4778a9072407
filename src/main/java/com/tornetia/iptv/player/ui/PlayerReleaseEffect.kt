/*
 * Effect result that tears down an ExoPlayer when its effect leaves composition, detaching both
 * listeners before releasing the player.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val analyticsListener: PlayerScreenAnalyticsListener
) : DisposableEffectResult {
    override fun dispose() {
        // Both listeners are removed before release() so that neither stays attached to a released
        // player.
        player.removeListener(listener)
        player.removeAnalyticsListener(analyticsListener)
        player.release()
    }
}
