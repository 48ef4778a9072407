/*
 * A reusable poster-select callback that sets featuredId to the movie's stream id and then stores
 * the movie in detailItem.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.VodItem

internal class RailMovieSelect(
    private val featuredId: MutableState<String>,
    private val detailItem: MutableState<VodItem?>,
) : (VodItem) -> Unit {
    override fun invoke(movie: VodItem) {
        featuredId.value = movie.streamId
        detailItem.value = movie
    }
}
