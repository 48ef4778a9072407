/*
 * On dispose, detaches the VLC player's views when a player was supplied, ignoring any exception
 * the detach throws.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerDetach(
    private val player: MediaPlayer?,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        if (player != null) {
            runCatching { player?.detachViews() }
        }
    }
}
