/*
 * Builds the series catalog and the series detail screen in Compose. SeriesPane decides between
 * browse lists and search results by whether the query is blank. It keeps the selection, featured
 * item, TMDB side panel and category visibility in remembered state, and passes those states to
 * helper composables and gesture handlers that read and write them. SeriesDetailScreen loads a
 * series' seasons once per series and restores the last played episode when it is found. It lets
 * the user pick a season and episode, then starts playback with the full episode list.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornetia.iptv.player.data.Category
import com.tornetia.iptv.player.data.SeriesEpisode
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException

@Composable
fun SeriesPane(
    categories: List<Category>,
    selectedCategoryId: String,
    series: List<SeriesItem>,
    metadata: Map<String, TmdbMedia>,
    searchSeries: List<SeriesItem>,
    searchMetadata: Map<String, TmdbMedia>,
    searchLoading: Boolean,
    query: String,
    profile: DeviceProfile,
    onSelectCategory: (String) -> Unit,
    onQueryChange: (String) -> Unit,
    onOpen: (SeriesItem) -> Unit,
    onTrailer: (TmdbTrailer, String) -> Unit,
) {
    // A blank or whitespace-only query counts as browsing, so metadata and grid items come from
    // the category lists; otherwise both come from the search results.
    val searching = query.isNotBlank()
    val displayMetadata = if (searching) searchMetadata else metadata
    val gridItems = if (searching) searchSeries else series
    // Wraps the current grid list in a State, so the scroll effect and catalog content read the
    // latest items without restarting when the list changes but its size does not.
    val filteredItems = rememberUpdatedState(gridItems)
    // Holds the id the featured banner prefers; it starts null, so the fallback rules below pick
    // the banner until it is set.
    val featuredIdState = remember { mutableStateOf<String?>(null) }
    // Id of the selected tile, matched against the current grid items to find selectedSeries.
    val selectedId = remember { mutableStateOf("") }
    val showTmdbPanel = remember { mutableStateOf(false) }
    val tmdbAutoCenterPending = remember { mutableStateOf(false) }
    // Categories start visible; the catalog content can hide them on non-phone devices, and phones
    // show them regardless.
    val showCategories = remember { mutableStateOf(true) }
    val catalogGridState = rememberLazyGridState()
    // One focus requester per grid tile, rebuilt only when the item count changes; a new list of
    // the same size reuses the old requesters.
    val tileFocusRequesters = remember(gridItems.size) { List(gridItems.size) { FocusRequester() } }
    // The featured series comes from the browse list, not search: the series whose id was stored,
    // else the first with TMDB metadata, else the first at all. Example: series A, B, C with
    // metadata only for B and no stored id gives B; an empty list gives null.
    val featured = series.firstOrNull { it.seriesId == featuredIdState.value }
        ?: series.firstOrNull { metadata[it.seriesId] != null } ?: series.firstOrNull()
    // Null when the selected id is not in the current grid, as after switching between search and
    // browse, which also keeps the side panel hidden.
    val selectedSeries = gridItems.firstOrNull { it.seriesId == selectedId.value }
    // Remembered per onOpen so the action keeps the same identity across recompositions; it also
    // receives the featured id state.
    val onOpenSeries = remember(onOpen) { SeriesPaneOpenSeriesAction(onOpen, featuredIdState) }
    // Accumulates drag distance across the start, change and end callbacks; remembered so it
    // survives recomposition during a gesture.
    val horizontalDrag = remember { Ref.FloatRef() }
    // Reruns when the panel opens or closes, when the auto-center flag changes, or when the item
    // count changes, cancelling any run still in progress.
    LaunchedEffect(showTmdbPanel.value, tmdbAutoCenterPending.value, gridItems.size) {
        TvSeriesScrollToSelected(
            2, showTmdbPanel, tmdbAutoCenterPending, selectedId, filteredItems, catalogGridState, tileFocusRequesters,
        )(this)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("series_pane").pointerInput(selectedSeries) {
            detectHorizontalDragGestures(
                onDragStart = TvSeriesDragReset(horizontalDrag),
                onDragEnd = TvSeriesDragEnd(horizontalDrag, selectedSeries, tmdbAutoCenterPending, showTmdbPanel),
                onHorizontalDrag = TvSeriesDragChange(horizontalDrag),
            )
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (!searching) {
            // The banner shows only while browsing, and gets null metadata when there is no
            // featured series.
            item { SeriesPaneFeaturedBanner(featured?.let { metadata[it.seriesId] }, featured, onOpenSeries, onTrailer)(this) }
        }
        if (showCategories.value || profile.isPhone) {
            item { SeriesPaneFilterContent(profile, categories, selectedCategoryId, onSelectCategory, query, onQueryChange)(this) }
        } else {
            // With categories collapsed, this button reopens them and only the search field stays
            // in view.
            item { TextButton(onClick = { showCategories.value = true }) { Text("Categorías") } }
            item { SeriesPaneSearchInput(query, onQueryChange)(this) }
        }
        when {
            // Order matters: loading wins over empty results, and the empty-category message is
            // reached only when browsing, because a search with no hits is caught first.
            searching && searchLoading -> item { SearchingEmptyStateItem(this) }
            searching && searchSeries.isEmpty() -> item { SeriesPaneNoResults(query.trim())(this) }
            gridItems.isEmpty() -> item { EmptyState("No hay series en esta categoría.") }
            else -> item {
                // The fixed height bounds the row inside the vertically scrolling LazyColumn,
                // which otherwise gives its items unbounded height.
                Row(Modifier.fillMaxWidth().height(560.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // The first lambda collapses categories on non-phone devices and the
                        // second restores them; when each is called is decided inside the catalog
                        // content.
                        with(
                            TvSeriesCatalogBoxContent(
                                catalogGridState, showTmdbPanel, tmdbAutoCenterPending, filteredItems, selectedId,
                                tileFocusRequesters, displayMetadata, selectedSeries,
                                { if (!profile.isPhone) showCategories.value = false },
                                { showCategories.value = true }, onOpenSeries,
                            ),
                        ) { invoke() }
                    }
                    // The panel needs both the open flag and a selection present in the current
                    // grid.
                    if (showTmdbPanel.value && selectedSeries != null) {
                        SeriesTmdbPanel(selectedSeries, displayMetadata[selectedSeries.seriesId], showTmdbPanel, onOpenSeries)
                    }
                }
            }
        }
    }
}

/**
 * Adds an episodes button to the TMDB side panel that opens the series through the given action.
 */
@Composable
private fun SeriesTmdbPanel(series: SeriesItem, media: TmdbMedia?, showTmdbPanel: MutableState<Boolean>, onOpen: (SeriesItem) -> Unit) {
    TmdbSidePanel(series.name, series.plot, media, showTmdbPanel) {
        Button(onClick = { onOpen(series) }) { Text("Ver episodios") }
    }
}

/** A series' seasons and episodes from the panel's series info. */
@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    media: TmdbMedia?,
    profile: DeviceProfile,
    lastEpisodeId: String?,
    loadEpisodes: suspend (SeriesItem) -> Map<Int, List<SeriesEpisode>>,
    onBack: () -> Unit,
    onPlayEpisode: (SeriesEpisode, List<SeriesEpisode>) -> Unit,
) {
    // All detail state is keyed on the series, so opening a different series resets the seasons,
    // the error, and the season and episode selection.
    var seasons by remember(series) { mutableStateOf<Map<Int, List<SeriesEpisode>>?>(null) }
    var error by remember(series) { mutableStateOf<String?>(null) }
    val selectedSeason = remember(series) { mutableStateOf(0) }
    var selectedEpisode by remember(series) { mutableStateOf<SeriesEpisode?>(null) }
    LaunchedEffect(series) {
        try {
            val loaded = loadEpisodes(series)
            seasons = loaded
            // Searches every season for the last played id; with a null or unknown id nothing
            // matches.
            val last = loaded.values.flatten().firstOrNull { it.episodeId == lastEpisodeId }
            // The season falls back to the first key of the loaded map, or 0 when the map is
            // empty.
            selectedSeason.value = last?.season ?: loaded.keys.firstOrNull() ?: 0
            selectedEpisode = last
        } catch (e: Exception) {
            // Rethrown so a cancelled load, such as when the series changes or the screen leaves
            // composition, does not show as an error.
            if (e is CancellationException) throw e
            error = e.message ?: "No se pudieron cargar los episodios."
        }
    }
    // Every episode across all seasons, in map order, is passed along with the chosen one when
    // playback starts.
    val all = seasons?.values?.flatten().orEmpty()
    val seasonNumbers = seasons?.keys?.toList().orEmpty()
    val episodes = seasons?.get(selectedSeason.value).orEmpty()
    // A selection from another season does not count: switching from season 1 to season 2 makes
    // the first episode of season 2 current until one is clicked.
    val current = selectedEpisode?.takeIf { it in episodes } ?: episodes.firstOrNull()
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { BackTextButtonLabel(this) }
            Text(media?.title ?: series.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        val meta = buildMetaLine(media)
        if (meta.isNotBlank()) Text(meta)
        when {
            // orEmpty is needed because a delegated property cannot be smart-cast after the null
            // check.
            error != null -> EmptyState(error.orEmpty())
            seasons == null -> EmptyState("Cargando episodios...")
            else -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasonNumbers.size) { index -> SeriesEpisodeSeasonItem(seasonNumbers, selectedSeason, profile.denseLayout)(this, index) }
                }
                if (current != null) {
                    Button(onClick = { onPlayEpisode(current, all) }) {
                        with(TvSeriesDetailEpisodeLabel(lastEpisodeId, current)) { invoke() }
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when {
                        seasonNumbers.isEmpty() -> item { NoSeasonEpisodesItem(this) }
                        episodes.isEmpty() -> item { EmptySeasonEpisodesItem(this) }
                        else -> items(episodes.size) { index ->
                            val episode = episodes[index]
                            // The highlight compares with equals against current, so it follows
                            // current's fallback to the season's first episode too.
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable { selectedEpisode = episode },
                                color = if (episode == current) Color(0xFF365B82) else Color(0x33172132),
                                shape = RoundedCornerShape(10.dp),
                            ) {
                                Text("${episode.episodeNum}. ${episode.title}", color = Color.White, modifier = Modifier.padding(10.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
