/*
 * When invoked, it sets the shared active TV home scene to Settings without selecting any home
 * section.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class SelectSettingsScene(
    private val activeScene: MutableState<TvHomeScene>,
) : () -> Unit {
    override fun invoke() {
        activeScene.value = TvHomeScene.Settings
    }
}
