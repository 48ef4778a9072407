/*
 * Draws the movies section: filters, then either a hero, rails and a category grid, or, when the
 * query is not blank, a grid of search results. Remembered local state tracks the featured movie,
 * the selected and armed tiles, the movie whose dialog is open, the TMDB side panel and whether
 * the category strip is shown. Rails feed featuredId and detailItem, grid tiles feed selectedId,
 * and the side panel and the dialog read those values back. Metadata comes from the search map
 * while searching and otherwise from the catalog map, and TMDB text is preferred over the
 * provider's plot wherever both exist.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornetia.iptv.player.data.Category
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

/** The hero's watch button: plays the featured movie, if any. */
internal class HeroMovieAction(private val featured: VodItem?, private val onOpenMovie: (VodItem) -> Unit) : () -> Unit {
    override fun invoke() {
        featured?.let(onOpenMovie)
    }
}

/** The hero's secondary button: the trailer when one is known, else the movie's details. */
internal class HeroDetailsAction(
    private val featuredMeta: TmdbMedia?,
    private val onOpenTrailer: (TmdbTrailer, String) -> Unit,
    private val featured: VodItem?,
    private val detailItem: MutableState<VodItem?>,
) : () -> Unit {
    override fun invoke() {
        // featuredMeta.title is reached only when the trailer, read through featuredMeta, is
        // non-null, so featuredMeta is non-null there.
        val trailer = featuredMeta?.primaryTrailer
        if (trailer != null) onOpenTrailer(trailer, featuredMeta.title) else detailItem.value = featured
    }
}

@Composable
fun MoviePane(
    categories: List<Category>,
    selectedCategoryId: String,
    movies: List<VodItem>,
    metadata: Map<String, TmdbMedia>,
    searchMovies: List<VodItem>,
    searchMetadata: Map<String, TmdbMedia>,
    searchLoading: Boolean,
    query: String,
    continueWatchingMovies: List<VodItem>,
    profile: DeviceProfile,
    onSelectCategory: (String) -> Unit,
    onQueryChange: (String) -> Unit,
    onPlay: (VodItem) -> Unit,
    onTrailer: (TmdbTrailer, String) -> Unit,
) {
    // featuredId starts empty, which makes the hero fall back to the top pick; a non-null
    // detailItem opens the details dialog.
    val featuredId = remember { mutableStateOf("") }
    val detailItem = remember { mutableStateOf<VodItem?>(null) }
    val selectedId = remember { mutableStateOf("") }
    val armedMovieId = remember { mutableStateOf("") }
    val showTmdbPanel = remember { mutableStateOf(false) }
    val tmdbAutoCenterPending = remember { mutableStateOf(false) }
    val showCategories = remember { mutableStateOf(true) }
    // Uses the same non-blank rule as the controller, which starts a search only for a non-blank
    // query.
    val searching = query.isNotBlank()
    val displayMetadata = if (searching) searchMetadata else metadata
    val gridItems = if (searching) searchMovies else movies
    // rememberUpdatedState lets long-lived effects and callbacks read the latest lists without
    // being recreated.
    val filteredItems = rememberUpdatedState(movies)
    val searchItems = rememberUpdatedState(searchMovies)
    // Separate grid states keep the catalog and search scroll positions apart.
    val catalogGridState = rememberLazyGridState()
    val searchGridState = rememberLazyGridState()
    // One focus requester per tile, indexed by position and rebuilt when the number of tiles
    // changes.
    val tileFocusRequesters = remember(gridItems.size) { List(gridItems.size) { FocusRequester() } }
    // Takes the movie picked on a rail, including continue-watching ones, else the first movie by
    // TopPickComparator; it is null only when neither exists.
    val featured = (movies + continueWatchingMovies).firstOrNull { it.streamId == featuredId.value }
        ?: movies.minWithOrNull(TopPickComparator(metadata))
    // Searches the displayed map first and then the catalog map, so a featured movie keeps its
    // metadata while searching.
    val featuredMeta = featured?.let { displayMetadata[it.streamId] ?: metadata[it.streamId] }
    val selectedMovie = gridItems.firstOrNull { it.streamId == selectedId.value }
    val onOpenMovie = remember { RailMovieSelect(featuredId, detailItem) }
    // Hiding the categories has no effect on phones.
    val onHideCategories = remember { { if (!profile.isPhone) showCategories.value = false } }
    val onOpenCategories = remember { { showCategories.value = true } }

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            if (profile.isPhone) {
                MobileFilterBar(categories, selectedCategoryId, onSelectCategory, "Películas", query, "Buscar película", onQueryChange)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (showCategories.value) {
                        CategoryStrip(categories, selectedCategoryId, onSelectCategory)
                    } else {
                        TextButton(onClick = onOpenCategories) { Text("Categorías") }
                    }
                    SearchInput(query = query, label = "Buscar películas, género o año", onQueryChange = onQueryChange)
                }
            }
        }
        if (!searching) {
            // A blank TMDB overview falls back to the provider's plot.
            item { MoviePaneHeroItem(featuredMeta, featured, featuredMeta?.overview?.ifBlank { null } ?: featured?.plot, onPlay, onTrailer, detailItem)(this) }
            item { MoviePaneContinueWatchingRail(profile, continueWatchingMovies, displayMetadata, featuredId, detailItem)(this) }
            item { MoviePaneTopPickRail(profile, displayMetadata, featuredId, filteredItems, detailItem)(this) }
            item { MoviePaneTrailerRail(profile, displayMetadata, filteredItems, onTrailer, featuredId, detailItem)(this) }
            item { CatalogTitleItem(this) }
            if (movies.isEmpty()) {
                item { EmptyState("No hay películas en esta categoría.") }
            } else {
                item {
                    // The fixed 560 dp height gives the lazy grid bounded height, since a lazily
                    // scrolling grid cannot be measured with unbounded height inside a LazyColumn.
                    Row(Modifier.fillMaxWidth().height(560.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                            TvMovieCatalogBoxContent(
                                catalogGridState, showTmdbPanel, tmdbAutoCenterPending, filteredItems, selectedId,
                                tileFocusRequesters, displayMetadata, selectedMovie, onHideCategories, onOpenCategories,
                                onOpenMovie, armedMovieId,
                            )(this)
                        }
                        MovieTmdbPanel(showTmdbPanel, selectedMovie, displayMetadata)
                    }
                }
            }
        } else if (searchLoading) {
            item { SearchingEmptyStateItem(this) }
        } else if (searchMovies.isEmpty()) {
            item { EmptyState("No hay resultados para \"${query.trim()}\".") }
        } else {
            item {
                Row(Modifier.fillMaxWidth().height(560.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // Columns by width: 1000 dp or more gives 5, 700 dp gives 3, and below 620
                        // dp gives 2.
                        val columns = if (maxWidth >= 1000.dp) 5 else if (maxWidth >= 620.dp) 3 else 2
                        // Re-centers the selected tile when the panel opens or closes, a center is
                        // pending, or the columns or result count change.
                        LaunchedEffect(showTmdbPanel.value, tmdbAutoCenterPending.value, columns, searchMovies.size) {
                            autoCenterSelectedMovie(
                                columns, showTmdbPanel, tmdbAutoCenterPending, selectedId, searchItems, searchGridState, tileFocusRequesters,
                            )
                        }
                        val itemContent = TvMovieCatalogItemContent(
                            searchMovies, displayMetadata, columns, tileFocusRequesters, selectedMovie, selectedId,
                            onHideCategories, showTmdbPanel, onOpenCategories, onOpenMovie, tmdbAutoCenterPending, armedMovieId,
                        )
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            state = searchGridState,
                            modifier = Modifier.fillMaxSize().testTag("movie_search_grid"),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The index in the key keeps keys unique if a stream id appears twice
                            // in the results.
                            items(searchMovies.size, key = { "${searchMovies[it].streamId}#$it" }) { index -> itemContent(this, index) }
                        }
                    }
                    MovieTmdbPanel(showTmdbPanel, selectedMovie, displayMetadata)
                }
            }
        }
    }

    // Drawn outside the LazyColumn, so the dialog stays open while the list scrolls or changes;
    // the catalog metadata is tried before the search metadata.
    detailItem.value?.let { movie ->
        MovieDetailsDialog(movie, metadata[movie.streamId] ?: searchMetadata[movie.streamId], onPlay, onTrailer) { detailItem.value = null }
    }
}

/** The TMDB panel beside the grid: the selected movie's metadata while it is open. */
@Composable
private fun MovieTmdbPanel(showTmdbPanel: MutableState<Boolean>, selectedMovie: VodItem?, metadata: Map<String, TmdbMedia>) {
    // Nothing is drawn while the panel is closed or no tile is selected.
    if (!showTmdbPanel.value || selectedMovie == null) return
    TmdbSidePanel(selectedMovie.name, selectedMovie.plot, metadata[selectedMovie.streamId], showTmdbPanel) {
        Text("Pulsa de nuevo para abrir", style = MaterialTheme.typography.labelSmall, color = Color(0xFFB8C4D6))
    }
}

/** The movie and series grids' side panel: metadata title, meta line and overview (else the panel's name and plot). */
@Composable
internal fun TmdbSidePanel(name: String, plot: String, media: TmdbMedia?, showTmdbPanel: MutableState<Boolean>, footer: @Composable () -> Unit) {
    Column(
        Modifier.width(280.dp).fillMaxHeight().background(Color(0xFF101A2A), RoundedCornerShape(14.dp)).padding(12.dp)
            .testTag("tmdb_panel"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row {
            // The weight gives the title all the width that the close button leaves.
            Text(media?.title ?: name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                color = Color.White, modifier = Modifier.weight(1f))
            // Closing writes the shared flag, so the grid beside the panel sees it closed as well.
            IconButton(onClick = { showTmdbPanel.value = false }) { CloseIcon() }
        }
        // The meta line is left out when it is blank.
        val meta = buildMetaLine(media)
        if (meta.isNotBlank()) Text(meta, color = Color(0xFFD7E3FF))
        // A blank TMDB overview falls back to the plot, capped at eight lines.
        Text(media?.overview?.ifBlank { null } ?: plot, color = Color(0xFFB8C4D6), maxLines = 8)
        footer()
    }
}

@Composable
private fun MovieDetailsDialog(
    movie: VodItem,
    media: TmdbMedia?,
    onPlay: (VodItem) -> Unit,
    onTrailer: (TmdbTrailer, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same title is shown in the dialog and passed to the trailer callback.
    val title = media?.title ?: movie.name
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val meta = buildMetaLine(media)
                if (meta.isNotBlank()) Text(meta)
                // TMDB overview first, then the plot, then a fixed text when both are blank.
                Text(media?.overview?.ifBlank { null } ?: movie.plot.ifBlank { "Sin descripción." })
                val trailer = media?.primaryTrailer
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dialog is dismissed before playback starts.
                    Button(onClick = { onDismiss(); onPlay(movie) }) { Text("Reproducir") }
                    // Shown only when a trailer is known; opening it leaves the dialog open.
                    if (trailer != null) Button(onClick = { onTrailer(trailer, title) }) { WatchTrailerButtonLabel(this) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { CloseDialogButtonLabel(this) } },
    )
}
