/*
 * Builds the VLC video layout for playback with a black background, the screen kept on, and focus
 * refused for itself and all children.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import org.videolan.libvlc.util.VLCVideoLayout

internal val VlcViewFactory: (Context) -> VLCVideoLayout = { viewContext ->
    VLCVideoLayout(viewContext).apply {
        keepScreenOn = true
        setBackgroundColor(Color.BLACK)
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Each new layout carries a fresh attachment state in its tag.
        tag = VlcSurfaceAttachmentState()
    }
}
