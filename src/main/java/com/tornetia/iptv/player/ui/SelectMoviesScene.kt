/*
 * When invoked, it first reports the Movies home section through the callback, then sets the
 * shared active scene to Movies.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class SelectMoviesScene(
    private val onSelectSection: (HomeSection) -> Unit,
    private val activeScene: MutableState<TvHomeScene>,
) : () -> Unit {
    override fun invoke() {
        onSelectSection(HomeSection.Movies)
        activeScene.value = TvHomeScene.Movies
    }
}
