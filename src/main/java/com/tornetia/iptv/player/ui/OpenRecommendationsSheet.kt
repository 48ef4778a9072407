/*
 * Shows the recommendations sheet and leaves the other sheets as they are.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun openRecommendationsSheet(showRecommendationsSheet: MutableState<Boolean>) {
    showRecommendationsSheet.value = true
}
