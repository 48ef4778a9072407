/*
 * Shows the "Catálogo completo" heading as one lazy-list item in the theme's titleMedium style.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object CatalogTitleItem {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The explicit fontWeight overrides titleMedium's own weight, so the heading stays
        // SemiBold under any theme.
        Text(
            text = "Catálogo completo",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
