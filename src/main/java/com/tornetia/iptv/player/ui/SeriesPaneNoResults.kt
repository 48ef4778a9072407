/*
 * Shows an empty-state message that quotes the trimmed query, so the query abc yields No hay
 * resultados para "abc".
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeriesPaneNoResults(
    private val trimmedQuery: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState("No hay resultados para \"$trimmedQuery\".")
    }
}
