package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState
import com.tornetia.iptv.player.data.VodItem

internal class OpenOrArmMovieAction(
    private val movie: VodItem,
    private val onOpenMovie: (VodItem) -> Unit,
    private val selectedId: MutableState<String>,
    private val showTmdbPanel: MutableState<Boolean>,
    private val armedMovieId: MutableState<String>,
    private val tmdbAutoCenterPending: MutableState<Boolean>,
) : () -> Unit {
    // The first press arms the movie and shows the TMDB panel; pressing the armed movie again opens it.
    override fun invoke() {
        // The selection always follows the pressed movie, whichever branch runs.
        selectedId.value = movie.streamId
        // If the panel was closed, an already armed movie is armed again instead of opened.
        if (showTmdbPanel.value &&
            armedMovieId.value == movie.streamId
        ) {
            onOpenMovie(movie)
        } else {
            armedMovieId.value = movie.streamId
            // Marks the grid to recenter on this movie while the panel shows.
            tmdbAutoCenterPending.value = true
            showTmdbPanel.value = true
        }
    }

}
