/*
 * Keeps the home screen's Compose state and the loaded catalog, and turns user actions into new
 * state. bootstrap authenticates against the Xtream server on the IO dispatcher and stores a
 * PreparedData. refreshLists then filters that data by the selected categories, the live query,
 * the parental blocks and the saved history into the lists the panes show. refreshLists ends by
 * calling enrich, which fetches missing TMDB metadata in the background and publishes copies of
 * the movieMeta and seriesMeta caches; the two search functions read the same caches. Coroutines
 * start on a main-thread scope, so state and the caches are written on the main thread, and close
 * cancels that scope.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tornetia.iptv.player.data.AppSettings
import com.tornetia.iptv.player.data.EpgProgram
import com.tornetia.iptv.player.data.PreparedData
import com.tornetia.iptv.player.data.SeriesEpisode
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbClient
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbMediaType
import com.tornetia.iptv.player.data.VodItem
import com.tornetia.iptv.player.data.XtreamClient
import com.tornetia.iptv.player.logging.AppLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Holds the home's state and data, runs the bootstrap and answers the home's callbacks. */
class HomeController(context: Context) {
    /**
     * Built on the application context, so the controller keeps no reference to the Context it was
     * given.
     */
    val settings = AppSettings(context.applicationContext)
    /**
     * Seeds the blocked live categories from settings, so parental filtering applies before the
     * first load.
     */
    var state by mutableStateOf(AppUiState(parentalBlockedLiveCategoryIds = settings.blockedLiveCategoryIds))
        private set
    /**
     * Replaced as a whole only by a successful bootstrap; refreshLists derives every visible list
     * from it.
     */
    var data by mutableStateOf(PreparedData())
        private set
    /**
     * With SupervisorJob, a failing child does not cancel the scope or its siblings.
     * Main.immediate runs state writes on the main thread without a redispatch when the caller is
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Job handles are kept so that a new bootstrap or a new query cancels the previous one.
     */
    private var bootstrapJob: Job? = null
    private var movieSearchJob: Job? = null
    private var seriesSearchJob: Job? = null
    /**
     * Keyed by movie streamId and by seriesId respectively. enrich fills them, saveTmdb clears
     * them, and state only ever receives copies.
     */
    private val movieMeta = mutableMapOf<String, TmdbMedia>()
    private val seriesMeta = mutableMapOf<String, TmdbMedia>()
    /**
     * Rebuilt by bootstrap and saveTmdb so that it picks up the current TMDB settings.
     */
    private var tmdb = newTmdb()

    /**
     * A new client is built on each call from the current settings, so saved account changes apply
     * to the next request.
     */
    fun client() = XtreamClient(settings.serverUrl, settings.username, settings.password)

    private fun newTmdb() = TmdbClient(settings.tmdbBaseUrl, settings.tmdbApiKey, settings.tmdbImageBaseUrl)

    /** Loads the categories and streams of the three sections; a failure shows as a message. */
    fun bootstrap() {
        // Without an account, only the message is shown; the previous data and lists stay as they
        // are.
        if (!settings.hasAccount) {
            state = state.copy(errorMessage = "Introduce los datos de tu cuenta en Cuenta.")
            return
        }
        // Cancels an older load, so it cannot overwrite newer data after the account changes.
        bootstrapJob?.cancel()
        state = state.copy(isBusy = true, errorMessage = null, statusMessage = null)
        // Captured before launch, so the whole load uses one set of credentials.
        val client = client()
        tmdb = newTmdb()
        bootstrapJob = scope.launch {
            try {
                // The six catalog requests run one after another after authenticate. Any exception
                // aborts the whole load, so data keeps its previous value.
                val loaded = withContext(Dispatchers.IO) {
                    client.authenticate()
                    PreparedData(
                        client.liveCategories(), client.liveChannels(),
                        client.movieCategories(), client.movies(),
                        client.seriesCategories(), client.series(),
                    )
                }
                data = loaded
                // State is read after the load, so category selections made while loading survive
                // if they are still valid.
                val s = state
                state = s.copy(
                    isBusy = false,
                    statusMessage = "Conectado: ${loaded.liveChannels.size} canales, ${loaded.allMovies.size} películas, ${loaded.allSeries.size} series.",
                    selectedLiveCategoryId = keep(s.selectedLiveCategoryId, loaded.liveCategories.map { it.id }),
                    selectedMovieCategoryId = keep(s.selectedMovieCategoryId, loaded.movieCategories.map { it.id }),
                    selectedSeriesCategoryId = keep(s.selectedSeriesCategoryId, loaded.tvShowCategories.map { it.id }),
                )
                refreshLists()
            } catch (e: Exception) {
                // A cancellation caused by a newer bootstrap or by close is rethrown rather than
                // reported as an error.
                if (e is CancellationException) throw e
                AppLog.w("IptvHome", "bootstrap failed: ${e.message}")
                state = state.copy(isBusy = false, errorMessage = e.message ?: "No se pudo cargar el contenido.")
            }
        }
    }

    /**
     * Keeps the selection if it still exists, else takes the first id. For example, "5" with ids
     * [3, 5] stays "5"; with [3, 7] it becomes "3"; with no ids it becomes empty.
     */
    private fun keep(current: String, ids: List<String>) = if (current in ids) current else ids.firstOrNull().orEmpty()

    /**
     * A case-insensitive substring test using Locale.ROOT. A blank query matches everything and
     * null texts are skipped, so " mat " matches "The Matrix".
     */
    private fun matches(query: String, vararg texts: String?): Boolean {
        val q = query.trim().lowercase(Locale.ROOT)
        return q.isEmpty() || texts.any { it != null && q in it.lowercase(Locale.ROOT) }
    }

    /** Recomputes the lists of every section from the data, the categories, the queries and the history. */
    private fun refreshLists() {
        // Data and state are snapshotted once, so every list is derived from the same values.
        val d = data
        val s = state
        // Progress entries are ordered newest first by updatedAt. Ids that are not movie stream
        // ids, such as episodes, drop out through mapNotNull.
        val progress = settings.progress()
        val byMovieId = d.allMovies.associateBy { it.streamId }
        val byChannelId = d.liveChannels.associateBy { it.streamId }
        // Only channels are filtered by a query here; movie and series queries go through the
        // search jobs. Recent channels keep their saved order, and unknown ids and blocked
        // categories are dropped.
        state = s.copy(
            visibleChannels = d.liveChannels.filter { it.categoryId == s.selectedLiveCategoryId && matches(s.liveQuery, it.name) },
            movies = d.allMovies.filter { it.categoryId == s.selectedMovieCategoryId },
            series = d.allSeries.filter { it.categoryId == s.selectedSeriesCategoryId },
            continueWatchingMovies = progress.entries.sortedByDescending { it.value.updatedAt }.mapNotNull { byMovieId[it.key] },
            continueWatchingChannels = settings.recentChannelIds.mapNotNull { byChannelId[it] }
                .filter { it.categoryId !in s.parentalBlockedLiveCategoryIds },
        )
        // Reads the state just assigned, so metadata is fetched for what is now on screen.
        enrich(state.movies + state.continueWatchingMovies, state.series)
    }

    fun selectSection(section: HomeSection) {
        state = state.copy(homeSection = section)
    }

    /**
     * Each selection or query change recomputes all the lists synchronously on the calling thread.
     */
    fun selectLiveCategory(id: String) {
        state = state.copy(selectedLiveCategoryId = id)
        refreshLists()
    }

    fun updateLiveQuery(query: String) {
        state = state.copy(liveQuery = query)
        refreshLists()
    }

    fun selectMovieCategory(id: String) {
        state = state.copy(selectedMovieCategoryId = id)
        refreshLists()
    }

    fun selectSeriesCategory(id: String) {
        state = state.copy(selectedSeriesCategoryId = id)
        refreshLists()
    }

    /** The items whose name, metadata title, year or genres hold the query. */
    private suspend fun <T> searchAll(query: String, items: List<T>, name: (T) -> String, meta: (T) -> TmdbMedia?): List<T> =
        withContext(Dispatchers.Default) {
            // Runs on Default to keep large catalogs off the main thread. Metadata is read from
            // the cache at search time, so items not yet enriched match only by name. Genres are
            // joined with spaces, so a query can hit a single genre.
            items.filter { item ->
                val media = meta(item)
                matches(query, name(item), media?.title, media?.year, media?.genres?.joinToString(" "))
            }
        }

    /** Searches all movie categories by name, metadata title, genre or year. */
    fun updateMovieQuery(query: String) {
        // Cancelling first, together with the 250 ms delay, debounces typing: a keystroke within
        // 250 ms cancels the search before it runs.
        movieSearchJob?.cancel()
        // Old results are cleared at once, and loading is shown only for a non-blank query.
        state = state.copy(movieQuery = query, movieSearchLoading = query.isNotBlank(), movieSearchItems = emptyList())
        if (query.isBlank()) return
        movieSearchJob = scope.launch {
            delay(250)
            val found = searchAll(query, data.allMovies, VodItem::name) { movieMeta[it.streamId] }
            state = state.copy(movieSearchItems = found, movieSearchLoading = false)
            // Fetches metadata for the results so that titles, years and genres appear for them.
            enrich(found, emptyList())
        }
    }

    /** Searches all series categories by name, metadata title, genre or year. */
    fun updateSeriesQuery(query: String) {
        seriesSearchJob?.cancel()
        state = state.copy(seriesQuery = query, seriesSearchLoading = query.isNotBlank(), seriesSearchItems = emptyList())
        if (query.isBlank()) return
        seriesSearchJob = scope.launch {
            delay(250)
            val found = searchAll(query, data.allSeries, SeriesItem::name) { seriesMeta[it.seriesId] }
            state = state.copy(seriesSearchItems = found, seriesSearchLoading = false)
            enrich(emptyList(), found)
        }
    }

    /** Looks the shown titles up in TMDB (cached by the client) and publishes the metadata maps. */
    private fun enrich(movies: List<VodItem>, series: List<SeriesItem>) {
        // The client is captured, so the lookups started here all use the same TMDB settings.
        val client = tmdb
        if (!client.isEnabled) return
        // Distinct first, then at most the first 60, then only uncached ones. For example, 100
        // movies with 20 of the first 60 already cached give 40 lookups.
        val movieTargets = movies.distinct().take(60).filter { it.streamId !in movieMeta }
        val seriesTargets = series.distinct().take(60).filter { it.seriesId !in seriesMeta }
        // Nothing to look up, so no coroutine is started.
        if (movieTargets.isEmpty() && seriesTargets.isEmpty()) return
        scope.launch {
            val found = withContext(Dispatchers.IO) {
                // Lookups run sequentially on IO. Titles with no result are dropped and not
                // cached, so a later enrich tries them again.
                movieTargets.mapNotNull { m -> client.lookup(m.name, TmdbMediaType.MOVIE)?.let { m.streamId to it } } to
                    seriesTargets.mapNotNull { s -> client.lookup(s.name, TmdbMediaType.TV)?.let { s.seriesId to it } }
            }
            // The merge happens back on the main thread, after withContext returns.
            movieMeta.putAll(found.first)
            seriesMeta.putAll(found.second)
            // The same snapshot is published to the catalog and the search fields; toMap copies
            // the map, so later cache writes leave the published state unchanged.
            state = state.copy(
                movieMetadata = movieMeta.toMap(), movieSearchMetadata = movieMeta.toMap(),
                seriesMetadata = seriesMeta.toMap(), seriesSearchMetadata = seriesMeta.toMap(),
            )
        }
    }

    fun saveAccount(serverUrl: String, username: String, password: String) {
        // The URL and username are trimmed, while the password is stored exactly as typed.
        settings.serverUrl = serverUrl.trim()
        settings.username = username.trim()
        settings.password = password
        bootstrap()
    }

    fun setBlockedLiveCategories(ids: Set<String>) {
        // Persisted, then mirrored into state; the refresh drops recent channels from categories
        // that are now blocked.
        settings.blockedLiveCategoryIds = ids
        state = state.copy(parentalBlockedLiveCategoryIds = ids)
        refreshLists()
    }

    fun saveTmdb(baseUrl: String, apiKey: String, imageBaseUrl: String) {
        settings.tmdbBaseUrl = baseUrl.trim()
        settings.tmdbApiKey = apiKey.trim()
        settings.tmdbImageBaseUrl = imageBaseUrl.trim()
        // A new client and empty caches make refreshLists look up every shown title again.
        tmdb = newTmdb()
        movieMeta.clear()
        seriesMeta.clear()
        refreshLists()
    }

    /** Progress the player reports for a movie or an episode, shown in "Seguir viendo". */
    fun onVodProgress(id: String, positionMs: Long, durationMs: Long, ended: Boolean) {
        // A report at position zero that is not an end is ignored, so merely opening an item
        // records no progress.
        if (positionMs <= 0L && !ended) return
        // An item counts as finished at 95 %: with durationMs 100000, position 95000 is finished
        // and 94999 is not. With an unknown duration of 0, only ended marks it finished.
        val finished = ended || (durationMs > 0L && positionMs >= durationMs * 95 / 100)
        settings.saveProgress(id, positionMs, durationMs, finished)
        refreshLists()
    }

    fun onChannelOpened(channelId: String) {
        // Moves the channel to the front without duplicates: [a, b, c] opening b gives [b, a, c].
        // The list is not capped here.
        settings.recentChannelIds = listOf(channelId) + settings.recentChannelIds.filter { it != channelId }
        refreshLists()
    }

    /**
     * Only persisted; no list is recomputed.
     */
    fun onEpisodeOpened(seriesId: String, episodeId: String) = settings.saveLastEpisode(seriesId, episodeId)

    /**
     * Uses a fresh client; a failure is thrown to the caller.
     */
    suspend fun seriesEpisodes(series: SeriesItem): Map<Int, List<SeriesEpisode>> =
        withContext(Dispatchers.IO) { client().seriesEpisodes(series.seriesId) }

    /**
     * Any failure yields an empty programme list.
     */
    suspend fun shortEpg(streamId: String): List<EpgProgram> =
        withContext(Dispatchers.IO) { runCatching { client().shortEpg(streamId) }.getOrDefault(emptyList()) }

    /**
     * Cancels every running load, search and lookup.
     */
    fun close() = scope.cancel()
}
