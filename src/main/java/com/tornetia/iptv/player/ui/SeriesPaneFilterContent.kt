/*
 * Chooses the series filter controls by device profile. Phones get one combined mobile filter bar,
 * and other devices get a category strip followed by a separate search input. Both paths feed the
 * same category and query values and callbacks, so only the layout and labels differ.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tornetia.iptv.player.data.Category

internal class SeriesPaneFilterContent(
    private val profile: DeviceProfile,
    private val categories: List<Category>,
    private val selectedCategory: String,
    private val onSelectCategory: (String) -> Unit,
    private val query: String,
    private val onQueryChange: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (profile.isPhone) {
            MobileFilterBar(
                categories = categories,
                selectedCategory = selectedCategory,
                onSelectCategory = onSelectCategory,
                sectionLabel = "Series",
                query = query,
                queryLabel = "Buscar serie",
                onQueryChange = onQueryChange
            )
        } else {
            CategoryStrip(
                categories = categories,
                selectedCategory = selectedCategory,
                onSelectCategory = onSelectCategory
            )
            // The non-phone search label mentions genre and year, while the phone bar uses a
            // shorter label.
            SearchInput(
                query = query,
                label = "Buscar series, género o año",
                onQueryChange = onQueryChange
            )
        }
    }
}
