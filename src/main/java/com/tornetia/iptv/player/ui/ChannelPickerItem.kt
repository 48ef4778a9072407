/*
 * Returns the lazy-list item lambda for the channel picker, turning each index into a ChannelRow
 * marked current when its streamId equals currentStreamId.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tornetia.iptv.player.data.LiveChannel

/**
 * items is read by index with no bounds check, so it must cover every index the lazy list asks
 * for.
 */
internal fun channelPickerItem(
    items: List<LiveChannel>,
    currentStreamId: String?,
    onSelectChannel: (LiveChannel) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = items[index]
    // Reuse the click handler until the callback or the channel changes
    val onClick = remember(onSelectChannel, channel) {
        { onSelectChannel(channel) }
    }
    ChannelRow(channel, channel.streamId == currentStreamId, onClick)
}
