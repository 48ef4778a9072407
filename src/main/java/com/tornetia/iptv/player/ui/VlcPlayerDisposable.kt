/*
 * Releases a VLC player and its library when the effect leaves composition.
 */
package com.tornetia.iptv.player.ui

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerDisposable(
    private val mainHandler: Handler,
    private val player: MediaPlayer,
    private val scope: DisposableEffectScope,
    private val vlcLib: LibVLC?
) : DisposableEffectResult {
    override fun dispose() {
        // Dropping all pending handler work first stops queued callbacks from reaching a released
        // player.
        mainHandler.removeCallbacksAndMessages(null)
        player.setEventListener(null)
        // A failure while detaching views is caught, so the release calls below still run.
        runCatching { player.detachViews() }
        player.release()
        vlcLib?.release()
    }
}
