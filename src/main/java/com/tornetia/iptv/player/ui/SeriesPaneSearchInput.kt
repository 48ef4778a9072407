/*
 * Puts a standalone search field into a lazy list item, using the same label and query callback as
 * the non-phone filter content.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeriesPaneSearchInput(
    private val query: String,
    private val onQueryChange: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SearchInput(query = query, label = "Buscar series, género o año", onQueryChange = onQueryChange)
    }
}
