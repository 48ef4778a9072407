/*
 * Mutable holder pairing a VLC player with its last reattach token, starting empty at
 * Int.MIN_VALUE.
 */
package com.tornetia.iptv.player.ui

import org.videolan.libvlc.MediaPlayer

internal class VlcSurfaceAttachmentState(
    var player: MediaPlayer? = null,
    var lastReattachToken: Int = Int.MIN_VALUE,
)
