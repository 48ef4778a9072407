/*
 * Sets the player and resize mode again on an existing PlayerView, so a new player or a change of
 * miniMode reaches it without rebuilding; the scaling rule matches the factory's.
 */
package com.tornetia.iptv.player.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerViewUpdater(
    private val exoPlayer: ExoPlayer,
    private val miniMode: Boolean,
    private val mainResizeMode: Int
) : Function1<PlayerView, Unit> {
    override fun invoke(view: PlayerView) {
        view.player = exoPlayer
        view.resizeMode = if (miniMode) AspectRatioFrameLayout.RESIZE_MODE_FIT else mainResizeMode
    }
}
