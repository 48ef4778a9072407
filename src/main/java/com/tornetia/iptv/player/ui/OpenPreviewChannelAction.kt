/*
 * Click callback that opens the preview channel, or does nothing when no preview channel is set.
 */
package com.tornetia.iptv.player.ui

import com.tornetia.iptv.player.data.LiveChannel

internal class OpenPreviewChannelAction(
    private val previewChannel: LiveChannel?,
    private val onOpenChannel: (LiveChannel) -> Unit,
) : () -> Unit {
    override fun invoke() {
        previewChannel?.let(onOpenChannel)
    }
}
