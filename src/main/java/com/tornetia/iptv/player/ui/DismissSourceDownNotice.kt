/*
 * Hides the source-down notice by setting its visibility flag to false.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun dismissSourceDownNotice(showSourceDownNotice: MutableState<Boolean>) {
    showSourceDownNotice.value = false
}
