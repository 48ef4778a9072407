/*
 * Switches the live channel from the channel list. It closes the list, shows the overlay controls,
 * bumps liveOverlayTick, and only then calls onSwitchLiveChannel.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.LiveChannel

fun switchLiveChannelFromList(
    channel: LiveChannel,
    onSwitchLiveChannel: (LiveChannel) -> Unit,
    showChannelsSheet: MutableState<Boolean>,
    showOverlayControls: MutableState<Boolean>,
    liveOverlayTick: MutableState<Int>,
) {
    showChannelsSheet.value = false
    showOverlayControls.value = true
    // The increment changes state even when the overlay is already visible, so observers of the
    // tick see a new value on each switch.
    liveOverlayTick.value += 1
    onSwitchLiveChannel(channel)
}
