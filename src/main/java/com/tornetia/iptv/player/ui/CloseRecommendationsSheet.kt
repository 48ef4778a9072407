/*
 * Hides the recommendations sheet by setting its visibility flag to false.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun closeRecommendationsSheet(showRecommendationsSheet: MutableState<Boolean>) {
    showRecommendationsSheet.value = false
}
