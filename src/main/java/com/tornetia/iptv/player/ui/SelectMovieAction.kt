/*
 * Records the tile's id and hides categories. Moving to a different movie clears the armed id, so
 * the next open press arms that movie rather than opening it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.VodItem

internal class SelectMovieAction(
    private val movie: VodItem,
    private val onHideCategories: () -> Unit,
    private val selectedId: MutableState<String>,
    private val armedMovieId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (selectedId.value != movie.streamId) {
            armedMovieId.value = ""
        }
        selectedId.value = movie.streamId
        onHideCategories()
    }

}
