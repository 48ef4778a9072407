/*
 * Action that opens the channel sheet, closes the EPG sheet and bumps the live overlay tick
 * counter.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class PlayerScreenOpenChannelsAction(
    private val showChannelsSheetState: MutableState<Boolean>,
    private val showEpgSheetState: MutableState<Boolean>,
    private val liveOverlayTickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        showChannelsSheetState.value = true
        showEpgSheetState.value = false // Clean exclusive panels
        // Incrementing gives each call a distinct value, so repeated opens still change the state.
        liveOverlayTickState.value = liveOverlayTickState.value + 1
    }
}
