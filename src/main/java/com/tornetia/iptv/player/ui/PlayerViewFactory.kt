/*
 * Builds the PlayerView for the given ExoPlayer with the built-in controller off and the screen
 * kept on. Focus is blocked for the view and its children. Mini mode forces FIT scaling; otherwise
 * the given resize mode is used.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerViewFactory(
    private val miniMode: Boolean,
    private val mainResizeMode: Int,
    private val exoPlayer: ExoPlayer
) : Function1<Context, PlayerView> {
    override fun invoke(context: Context): PlayerView = PlayerView(context).apply {
        useController = false
        resizeMode = if (miniMode) AspectRatioFrameLayout.RESIZE_MODE_FIT else mainResizeMode
        player = exoPlayer
        keepScreenOn = true
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
}
