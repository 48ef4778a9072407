/*
 * Flips the recommendations sheet. When the sheet ends up shown, the channels and EPG sheets are
 * closed; when it is hidden, they are left unchanged.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun toggleRecommendationsSheet(
    showRecommendationsSheet: MutableState<Boolean>,
    showChannelsSheet: MutableState<Boolean>,
    showEpgSheet: MutableState<Boolean>,
) {
    // The new value is read once, so the same result drives both the write and the check below.
    val willShow = !showRecommendationsSheet.value
    showRecommendationsSheet.value = willShow
    // Opening recommendations closes the other sheets.
    if (willShow) {
        showChannelsSheet.value = false
        showEpgSheet.value = false
    }
}
