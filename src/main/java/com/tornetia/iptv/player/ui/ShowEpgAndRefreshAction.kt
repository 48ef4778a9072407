/*
 * Opens the EPG sheet, closes the channels sheet, advances the live overlay tick and then runs the
 * refresh callback.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class ShowEpgAndRefreshAction(
    private val onRefreshEpg: () -> Unit,
    private val showEpgSheet: MutableState<Boolean>,
    private val showChannelsSheet: MutableState<Boolean>,
    private val liveOverlayTick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        showEpgSheet.value = true
        // Closing the channels sheet keeps it from showing at the same time as the EPG sheet.
        showChannelsSheet.value = false
        liveOverlayTick.value += 1
        onRefreshEpg()
    }
}
