/*
 * Hides the EPG sheet and the overlay controls together by clearing both visibility flags.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun hideEpgAndOverlay(showEpgSheet: MutableState<Boolean>, showOverlayControls: MutableState<Boolean>) {
    showEpgSheet.value = false
    showOverlayControls.value = false
}
