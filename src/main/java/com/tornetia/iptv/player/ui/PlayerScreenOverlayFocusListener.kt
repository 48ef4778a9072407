/*
 * Focus callback for the overlay controls: it mirrors focus into a flag and counts each focus gain
 * as an interaction by incrementing a tick.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

private class PlayerScreenOverlayFocusListener(
    private val overlayControlsFocusedState: MutableState<Boolean>,
    private val overlayControlsInteractionTickState: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) {
        overlayControlsFocusedState.value = hasFocus
        if (hasFocus) overlayControlsInteractionTickState.value =
            overlayControlsInteractionTickState.value + 1
    }
}
