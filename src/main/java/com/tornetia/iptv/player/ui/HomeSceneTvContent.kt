/*
 * Draws the TV home screen for one content section as a composable lambda object. It shows a
 * header with the section label and reload and close actions, a progress bar while busy, and then
 * one pane picked by the current home section. Values are read from the UI state and the prepared
 * data, and every user action goes out through the injected callbacks. The only mutable value it
 * touches is the shared showSectionContent flag, which the close action sets to false.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.PreparedData
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

internal class HomeSceneTvContent(
    private val state: AppUiState,
    private val data: PreparedData,
    private val tvProfile: DeviceProfile,
    private val onSelectLiveCategory: (String) -> Unit,
    private val onUpdateLiveQuery: (String) -> Unit,
    private val onOpenChannel: (LiveChannel) -> Unit,
    private val onSelectMovieCategory: (String) -> Unit,
    private val onUpdateMovieQuery: (String) -> Unit,
    private val onOpenMovie: (VodItem) -> Unit,
    private val onOpenTrailer: (TmdbTrailer, String) -> Unit,
    private val onSelectSeriesCategory: (String) -> Unit,
    private val onUpdateSeriesQuery: (String) -> Unit,
    private val onOpenSeries: (SeriesItem) -> Unit,
    private val sectionLabel: String,
    private val onRetryBootstrap: () -> Unit,
    private val showSectionContent: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * This composable body runs on every recomposition. It forwards user events and never calls
     * the callbacks on its own.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // SpaceBetween pins the label to the start and the two actions to the end, so the
            // actions stay right-aligned whatever the label's length.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(sectionLabel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HeaderAction(Icons.Rounded.Refresh, "Recargar", onRetryBootstrap)
                    // Close only sets the shared flag to false. It leaves the section, category
                    // and queries untouched, so whoever reads showSectionContent decides what
                    // replaces this content.
                    HeaderAction(Icons.Rounded.Close, "Cerrar", { showSectionContent.value = false })
                }
            }
            // The bar is composed only while isBusy is true. Because the Column uses spacedBy, it
            // also adds an 8 dp gap and pushes the pane down while it shows.
            if (state.isBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Only Live, Movies and Series get a pane. Any other section falls to the else branch
            // and shows just the header and the optional progress bar.
            when (state.homeSection) {
                // The pane gets both the filtered state.visibleChannels and the full
                // data.liveChannels, plus the parental-blocked category IDs, so it can tell the
                // shown list apart from the whole set.
                HomeSection.Live -> LivePane(
                    categories = data.liveCategories,
                    selectedCategoryId = state.selectedLiveCategoryId,
                    channels = state.visibleChannels,
                    currentChannels = data.liveChannels,
                    blockedCategoryIds = state.parentalBlockedLiveCategoryIds,
                    query = state.liveQuery,
                    continueWatchingChannels = state.continueWatchingChannels,
                    profile = tvProfile,
                    onSelectCategory = onSelectLiveCategory,
                    onQueryChange = onUpdateLiveQuery,
                    onPlay = onOpenChannel,
                )
                // Category results (movies, metadata) and query results (searchMovies,
                // searchMetadata, searchLoading) are passed separately, so the pane can switch
                // between browsing and searching without refetching.
                HomeSection.Movies -> MoviePane(
                    categories = data.movieCategories,
                    selectedCategoryId = state.selectedMovieCategoryId,
                    movies = state.movies,
                    metadata = state.movieMetadata,
                    searchMovies = state.movieSearchItems,
                    searchMetadata = state.movieSearchMetadata,
                    searchLoading = state.movieSearchLoading,
                    query = state.movieQuery,
                    continueWatchingMovies = state.continueWatchingMovies,
                    profile = tvProfile,
                    onSelectCategory = onSelectMovieCategory,
                    onQueryChange = onUpdateMovieQuery,
                    onPlay = onOpenMovie,
                    onTrailer = onOpenTrailer,
                )
                // Unlike the Live and Movies panes, this one gets no continue-watching list, and
                // its open action is onOpen rather than onPlay. It shares onOpenTrailer with
                // Movies.
                HomeSection.Series -> SeriesPane(
                    categories = data.tvShowCategories,
                    selectedCategoryId = state.selectedSeriesCategoryId,
                    series = state.series,
                    metadata = state.seriesMetadata,
                    searchSeries = state.seriesSearchItems,
                    searchMetadata = state.seriesSearchMetadata,
                    searchLoading = state.seriesSearchLoading,
                    query = state.seriesQuery,
                    profile = tvProfile,
                    onSelectCategory = onSelectSeriesCategory,
                    onQueryChange = onUpdateSeriesQuery,
                    onOpen = onOpenSeries,
                    onTrailer = onOpenTrailer,
                )
                else -> Unit
            }
        }
    }
}
