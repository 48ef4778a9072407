/*
 * Replaces the next-episode prompt with the recommendations sheet by clearing one flag and setting
 * the other.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class ShowRecommendationsAction(
    private val showNextEpisodePrompt: MutableState<Boolean>,
    private val showRecommendationsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNextEpisodePrompt.value = false
        showRecommendationsSheet.value = true
    }
}
