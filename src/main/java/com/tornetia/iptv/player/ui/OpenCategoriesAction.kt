/*
 * Always hides the TMDB panel before running the category callback, so categories never open over
 * it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

internal class OpenCategoriesAction(
    private val onOpenCategories: () -> Unit,
    private val showTmdbPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTmdbPanel.value = false
        onOpenCategories()
    }

}
