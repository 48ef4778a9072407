/*
 * Toggles the overlay controls: when they are shown it hides them by writing the state directly,
 * otherwise it reveals them through the callback, passing false.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class OverlayControlsToggle(
    private val revealOverlayControls: (Boolean) -> Unit,
    private val showOverlayControls: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (showOverlayControls.value) showOverlayControls.value = false
        else revealOverlayControls(false)
    }
}
