/*
 * Sets the shared flag for the next-episode prompt to false when invoked, hiding it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class DismissNextEpisodePromptAction(
    private val showNextEpisodePrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNextEpisodePrompt.value = false
    }
}
