/*
 * Hides the channels sheet by setting its visibility flag to false.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun closeChannelsSheet(showChannelsSheet: MutableState<Boolean>) {
    showChannelsSheet.value = false
}
