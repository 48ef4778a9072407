/*
 * The activity creates one HomeController and loads the catalog at start only when an account is
 * saved. It then hands that controller to a Compose tree that shows the home, a series' detail or
 * the player. IptvApp keeps the current choice in remembered state: a non-null playback request
 * wins, then an opened series, else the home. Playing a movie, channel or episode builds a
 * PlaybackRequest from the controller's data, client and saved progress. Leaving the player or the
 * detail clears that state. The controller is closed when the activity is destroyed.
 */
package com.tornetia.iptv.player

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.SeriesEpisode
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem
import com.tornetia.iptv.player.ui.HomeController
import com.tornetia.iptv.player.ui.PlaybackKind
import com.tornetia.iptv.player.ui.PlaybackRequest
import com.tornetia.iptv.player.ui.PlayerRecommendation
import com.tornetia.iptv.player.ui.PlayerScreen
import com.tornetia.iptv.player.ui.SeriesDetailScreen
import com.tornetia.iptv.player.ui.TvHome
import com.tornetia.iptv.player.ui.TvHomeScene
import com.tornetia.iptv.player.ui.deviceProfileOf

class MainActivity : ComponentActivity() {
    /**
     * Set once in onCreate before setContent, so the composition never reads it uninitialized;
     * reading it before onCreate throws UninitializedPropertyAccessException. Outside code can
     * read it but only this class assigns it.
     */
    lateinit var controller: HomeController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = HomeController(this)
        // Without a server and a username nothing is loaded, and IptvApp starts on the Account
        // scene instead of Live.
        if (controller.settings.hasAccount) controller.bootstrap()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // The bound reference ::openTrailer lets composables launch a trailer through this
                // activity without holding the activity itself.
                Surface { IptvApp(controller, ::openTrailer) }
            }
        }
    }

    /** Opens a trailer's address with whatever app handles it. */
    fun openTrailer(trailer: TmdbTrailer, title: String) {
        try {
            // The trailer's address is opened with ACTION_VIEW, and the title goes along as
            // EXTRA_TITLE. When no installed app resolves the intent, startActivity throws
            // ActivityNotFoundException and a short toast is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailer.url)).putExtra(Intent.EXTRA_TITLE, title))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No hay una aplicación para ver el trailer.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // The controller is released before the activity's own teardown runs.
        controller.close()
        super.onDestroy()
    }
}

/** The home, a series' detail or the player, whichever is open. */
@Composable
private fun IptvApp(controller: HomeController, onOpenTrailer: (TmdbTrailer, String) -> Unit) {
    val context = LocalContext.current
    // The profile is computed once for this composition; remember has no keys, so a recomposition
    // does not re-read the configuration.
    val profile = remember { deviceProfileOf(context) }
    // The scene and section flags are held here rather than inside TvHome, so they survive while
    // TvHome leaves the composition for the player or the series detail. When the user comes back,
    // the same section reopens.
    val activeScene = remember { mutableStateOf(if (controller.settings.hasAccount) TvHomeScene.Live else TvHomeScene.Account) }
    val showSectionContent = remember { mutableStateOf(true) }
    var openedSeries by remember { mutableStateOf<SeriesItem?>(null) }
    // This is the full episode list the last episode was played from, kept so the player can find
    // the following episode after the request was built.
    var episodes by remember { mutableStateOf<List<SeriesEpisode>>(emptyList()) }
    var playback by remember { mutableStateOf<PlaybackRequest?>(null) }
    val data = controller.data
    val client = controller.client()
    // The saved progress is read fresh on each call; an id with no saved entry starts at 0, from
    // the beginning.
    val progress = { id: String -> controller.settings.progress()[id]?.positionMs ?: 0L }

    fun playMovie(movie: VodItem) {
        // The title comes from the movie's metadata when there is some, else from the panel's
        // name.
        playback = PlaybackRequest(
            PlaybackKind.MOVIE, movie.streamId, controller.state.movieMetadata[movie.streamId]?.title ?: movie.name,
            client.movieUrl(movie), categoryId = movie.categoryId, startPositionMs = progress(movie.streamId),
        )
    }
    fun playChannel(channel: LiveChannel) {
        // The controller is told about the channel first. The request then carries the channel
        // object itself instead of a stream address.
        controller.onChannelOpened(channel.streamId)
        playback = PlaybackRequest(PlaybackKind.LIVE, channel.streamId, channel.name, channel = channel, categoryId = channel.categoryId)
    }
    fun playEpisode(series: SeriesItem, episode: SeriesEpisode, all: List<SeriesEpisode>) {
        episodes = all
        controller.onEpisodeOpened(series.seriesId, episode.episodeId)
        // This is the episode after the chosen one in the list; for the last episode getOrNull
        // returns null, and no next title is offered.
        val next = all.getOrNull(all.indexOf(episode) + 1)
        playback = PlaybackRequest(
            PlaybackKind.EPISODE, episode.episodeId, "${series.name} - T${episode.season}E${episode.episodeNum} ${episode.title}",
            client.episodeUrl(episode), categoryId = series.categoryId, startPositionMs = progress(episode.episodeId),
            seriesId = series.seriesId, nextEpisodeTitle = next?.title,
        )
    }

    // State values are copied into locals so the null checks below smart-cast them.
    val request = playback
    val series = openedSeries
    if (request != null) {
        // Recommendations are items of the same category as the request, excluding the current
        // item. For an episode they are other series of the series' category. The filtered list is
        // capped at 12.
        val recommendations = when (request.kind) {
            PlaybackKind.MOVIE -> data.allMovies.filter { it.categoryId == request.categoryId && it.streamId != request.id }
                .map { PlayerRecommendation(it.streamId, it.name, "Película") }
            PlaybackKind.EPISODE -> data.allSeries.filter { it.categoryId == request.categoryId && it.seriesId != request.seriesId }
                .map { PlayerRecommendation(it.seriesId, it.name, "Serie") }
            PlaybackKind.LIVE -> data.liveChannels.filter { it.categoryId == request.categoryId && it.streamId != request.id }
                .map { PlayerRecommendation(it.streamId, it.name, "Canal") }
        }.take(12)
        // The next episode is looked up again by the request's id in the stored list, so "play
        // next" works for every episode played in a row.
        val next = if (request.kind == PlaybackKind.EPISODE && series != null) {
            episodes.getOrNull(episodes.indexOfFirst { it.episodeId == request.id } + 1)
        } else {
            null
        }
        // Keying on the request discards the player subtree's remembered state whenever a
        // different item starts, so the previous item's player state is not carried over.
        key(request) {
            PlayerScreen(
                request = request,
                settings = controller.settings,
                channels = data.liveChannels.filter { it.categoryId !in controller.state.parentalBlockedLiveCategoryIds },
                recommendations = recommendations,
                loadEpg = controller::shortEpg,
                onVodProgress = { position, duration, ended -> controller.onVodProgress(request.id, position, duration, ended) },
                onSwitchLiveChannel = ::playChannel,
                onOpenRecommendation = { id ->
                    when (request.kind) {
                        PlaybackKind.MOVIE -> data.allMovies.firstOrNull { it.streamId == id }?.let(::playMovie)
                        PlaybackKind.LIVE -> data.liveChannels.firstOrNull { it.streamId == id }?.let(::playChannel)
                        // A recommended series closes the player and opens that series' detail. If
                        // the id is not found, openedSeries becomes null and the home is shown.
                        PlaybackKind.EPISODE -> {
                            playback = null
                            openedSeries = data.allSeries.firstOrNull { it.seriesId == id }
                        }
                    }
                },
                onPlayNextEpisode = if (next != null && series != null) ({ playEpisode(series, next, episodes) }) else null,
                onBack = { playback = null },
            )
        }
    } else if (series != null) {
        // System back closes the detail while it is shown, returning to the home.
        BackHandler { openedSeries = null }
        SeriesDetailScreen(
            series, controller.state.seriesMetadata[series.seriesId], profile, controller.settings.lastEpisodeId(series.seriesId),
            controller::seriesEpisodes, onBack = { openedSeries = null },
            onPlayEpisode = { episode, all -> playEpisode(series, episode, all) },
        )
    } else {
        TvHome(controller, profile, activeScene, showSectionContent, ::playChannel, ::playMovie, onOpenTrailer) { openedSeries = it }
    }
}
