package com.tornetia.iptv.player.ui

import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem

/** What the home shows: the chosen section, categories and queries, and the items they select. */
data class AppUiState(
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
    val homeSection: HomeSection = HomeSection.Live,
    val selectedLiveCategoryId: String = "",
    val liveQuery: String = "",
    val visibleChannels: List<LiveChannel> = emptyList(),
    val parentalBlockedLiveCategoryIds: Set<String> = emptySet(),
    val continueWatchingChannels: List<LiveChannel> = emptyList(),
    val selectedMovieCategoryId: String = "",
    val movieQuery: String = "",
    val movies: List<VodItem> = emptyList(),
    val movieMetadata: Map<String, TmdbMedia> = emptyMap(),
    val movieSearchItems: List<VodItem> = emptyList(),
    val movieSearchMetadata: Map<String, TmdbMedia> = emptyMap(),
    val movieSearchLoading: Boolean = false,
    val continueWatchingMovies: List<VodItem> = emptyList(),
    val selectedSeriesCategoryId: String = "",
    val seriesQuery: String = "",
    val series: List<SeriesItem> = emptyList(),
    val seriesMetadata: Map<String, TmdbMedia> = emptyMap(),
    val seriesSearchItems: List<SeriesItem> = emptyList(),
    val seriesSearchMetadata: Map<String, TmdbMedia> = emptyMap(),
    val seriesSearchLoading: Boolean = false,
)
