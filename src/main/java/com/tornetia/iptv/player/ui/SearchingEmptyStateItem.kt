/*
 * Shows an EmptyState reading "Buscando en todas las categorías..." as one lazy-list item.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object SearchingEmptyStateItem {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState("Buscando en todas las categorías...")
    }
}
