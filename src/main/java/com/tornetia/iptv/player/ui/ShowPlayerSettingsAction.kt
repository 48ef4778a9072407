/*
 * Click callback that opens the player settings dialog by setting its shared flag to true, so
 * repeated calls change nothing.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class ShowPlayerSettingsAction(
    private val showPlayerSettingsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlayerSettingsDialog.value = true
    }
}
