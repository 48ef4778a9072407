/*
 * When invoked, it first reports the Live home section through the callback, then sets the shared
 * active scene to Live.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class SelectLiveScene(
    private val onSelectSection: (HomeSection) -> Unit,
    private val activeScene: MutableState<TvHomeScene>,
) : () -> Unit {
    override fun invoke() {
        onSelectSection(HomeSection.Live)
        activeScene.value = TvHomeScene.Live
    }
}
