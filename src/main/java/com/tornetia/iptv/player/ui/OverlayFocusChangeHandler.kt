/*
 * Tracks whether the overlay controls have focus and counts each time they gain it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class OverlayFocusChangeHandler(
    private val overlayControlsFocused: MutableState<Boolean>,
    private val overlayControlsInteractionTick: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        overlayControlsFocused.value = focused
        if (focused) {
            // Only gaining focus advances the tick, so three focus gains add three and losing
            // focus never changes it.
            overlayControlsInteractionTick.value += 1
        }
    }
}
