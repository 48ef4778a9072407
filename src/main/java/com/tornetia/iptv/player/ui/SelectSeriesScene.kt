/*
 * When invoked, it first reports the Series home section through the callback, then sets the
 * shared active scene to Series.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class SelectSeriesScene(
    private val onSelectSection: (HomeSection) -> Unit,
    private val activeScene: MutableState<TvHomeScene>,
) : () -> Unit {
    override fun invoke() {
        onSelectSection(HomeSection.Series)
        activeScene.value = TvHomeScene.Series
    }
}
