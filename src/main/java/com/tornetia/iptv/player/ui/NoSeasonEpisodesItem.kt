/*
 * Shows an EmptyState with the message "No hay episodios en esta temporada." as one lazy-list
 * item.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object NoSeasonEpisodesItem {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState(
            "No hay episodios en esta temporada.",
        )
    }
}
