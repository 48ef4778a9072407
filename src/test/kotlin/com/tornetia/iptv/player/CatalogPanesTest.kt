/*
 * Tests the movie and series panes end to end (hero, rails, grid, search, details dialogs, seasons
 * and playback), then unit-tests the pure actions and helpers those panes use: arming and opening
 * a tile, ending a drag, building metadata lines, choosing artwork, ordering top picks and
 * splitting titles. Here the Fixture is created per test by start, so one test can ask for TMDB
 * metadata. start also saves the account first, so the tests wait for Canal Uno rather than the
 * login form. playerUri reads the URI of whichever PlayerView is in the view tree.
 */
package com.tornetia.iptv.player

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbClient
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.TmdbMediaType
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem
import com.tornetia.iptv.player.ui.OpenOrArmMovieAction
import com.tornetia.iptv.player.ui.SelectMovieAction
import com.tornetia.iptv.player.ui.TopPickComparator
import com.tornetia.iptv.player.ui.TvSeriesDragEnd
import com.tornetia.iptv.player.ui.buildCardLine
import com.tornetia.iptv.player.ui.buildMetaLine
import com.tornetia.iptv.player.ui.movieArtworkUrl
import com.tornetia.iptv.player.ui.seriesBackdropUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class CatalogPanesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Nullable so that tearDown stops only a fixture a test actually started; the pure-logic tests
     * never create one.
     */
    private var fixture: Fixture? = null

    @After fun tearDown() {
        fixture?.stop()
    }

    /**
     * Creates the fixture, keeps it for tearDown, saves the account, and only then launches,
     * returning launch's result.
     */
    private fun start(withTmdb: Boolean = false) = Fixture(withTmdb).also { fixture = it; it.saveAccount() }.let { launch() }

    /**
     * When no PlayerView or media item exists, the null chain turns into the text "null", so the
     * endsWith waits below just keep polling.
     */
    private fun playerUri(activity: android.app.Activity) = (findView(activity.window.decorView) { it is PlayerView } as PlayerView?)
        ?.player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test fun moviesHeroRailsGridSearchDetailsAndPlay() {
        val activity = start()
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Películas").performClick()
        compose.waitForText("Catálogo completo")
        compose.onNodeWithText("Top para ti").assertExists()
        compose.onNodeWithText("Con trailer").assertExists()
        compose.onNodeWithText("Detalles").performClick()
        compose.waitForText("Trama de Desconocida")
        // The close button is matched inside the dialog only, because another Cerrar can be on
        // screen outside it.
        compose.onNode(hasText("Cerrar") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        // A grid tile's first click arms it, the second opens its details.
        compose.onAllNodesWithText("La Sombra").onLast().performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.onAllNodesWithText("La Sombra").onLast().performClick()
        // The second click on the same tile opens the details dialog with that movie's plot.
        compose.onNode(hasText("Trama de La Sombra") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText("Cerrar") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Drama").performClick()
        compose.waitForText("Lluvia Lejana")
        // Goes back to the Acción category before searching.
        compose.onNodeWithText("Acción").performClick()
        compose.onNodeWithText("Buscar películas, género o año").performTextReplacement("lluvia")
        compose.waitForText("Lluvia Lejana")
        // Search results appear in their own grid, tagged movie_search_grid, instead of the
        // category view.
        compose.onNodeWithTag("movie_search_grid").assertExists()
        compose.onNodeWithText("Buscar películas, género o año").performTextReplacement("zzz")
        // When nothing matches, the message quotes the query.
        compose.waitForText("No hay resultados para \"zzz\".")
        // Clearing the query brings back the normal layout, including the hero's Reproducir
        // button.
        compose.onNodeWithText("Buscar películas, género o año").performTextReplacement("")
        compose.waitForText("Reproducir")
        compose.onNodeWithText("Reproducir").performClick()
        // The hero's Reproducir plays stream 1002 of the fixture panel.
        compose.waitFor("movie player") { playerUri(activity.get()).endsWith("/movie/ana/clave/1002.wav") }
    }

    @Test fun seriesBannerGridSearchSeasonsAndEpisodes() {
        val activity = start()
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("Vacía")
        compose.onNodeWithText("Episodios").assertExists()
        // The panel now lists Vacía under Misterio too: "Recargar" loads it, and the search finds it twice.
        File(fixture!!.dir, "data/series.json").apply {
            // Reads the served series array, appends a second entry for series_id 502 with
            // category "6", and writes the array back.
            writeText(JSONArray(readText()).put(JSONObject().put("series_id", 502).put("name", "Vacía").put("category_id", "6")).toString())
        }
        compose.onNodeWithText("Recargar").performClick()
        compose.onNodeWithText("Misterio").performClick()
        compose.waitForText("Niebla")
        compose.waitForText("Vacía")
        compose.onNodeWithText("Buscar series, género o año").performTextReplacement("zzz")
        compose.waitForText("No hay resultados para \"zzz\".")
        compose.onNodeWithText("Buscar series, género o año").performTextReplacement("vac")
        // With the query "vac", both listings of series 502 must be shown, so the wait asks for
        // exactly two nodes.
        compose.waitFor("both listings") { compose.onAllNodesWithText("Vacía").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Vacía").onFirst().performClick()
        // Vacía's season has no episodes, so the detail view shows the empty-season message.
        compose.waitForText("No hay episodios para esta temporada.")
        compose.onNodeWithText("Volver").performClick()
        compose.onNodeWithText("Buscar series, género o año").performTextReplacement("")
        compose.onNodeWithText("Comedia").performClick()
        compose.waitForText("La Casa")
        // onLast picks the grid tile, since the title can also appear earlier in the tree.
        compose.onAllNodesWithText("La Casa").onLast().performClick()
        compose.waitForText("1. Piloto")
        compose.onNodeWithText("2. La llave").assertExists()
        // Switching seasons replaces the episode list: season 2 starts with Regreso.
        compose.onNodeWithText("Temporada 2").performClick()
        compose.waitForText("1. Regreso")
        compose.onNodeWithText("Temporada 1").performClick()
        compose.onNodeWithText("2. La llave").performClick()
        compose.onNodeWithText("Reproducir episodio").performClick()
        // Episode 2 of season 1 plays as stream 9002.
        compose.waitFor("episode player") { playerUri(activity.get()).endsWith("/series/ana/clave/9002.wav") }
        compose.onNodeWithText("Volver").performClick()
        // Leaving the player returns to the series detail, which now offers to continue the
        // episode; a second Volver returns to the category view.
        compose.waitForText("Continuar episodio")
        compose.onNodeWithText("Volver").performClick()
        compose.waitForText("Comedia")
    }

    @Test fun tmdbMetadataTitlesArtworkRailsAndTrailer() {
        val activity = start(withTmdb = true)
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Películas").performClick()
        compose.waitForText("El Tren Nocturno")
        // With TMDB data, a card line reads year, star rating and genre, joined by bullets.
        compose.onAllNodesWithText("2019 • ★ 8.1 • Acción").onFirst().assertExists()
        // The poster served shows in the rail's tile and in the hero; an address that answers 404 keeps the initial.
        val tren = hasContentDescription("El Tren Nocturno")
        // Waits until the fixture has served /sombra.jpg and El Tren Nocturno's image shows both
        // inside the top-picks rail and as a node with no click action.
        compose.waitFor("artwork") { "/sombra.jpg" in fixture!!.imagesAnswered &&
            compose.onAllNodes(tren and hasAnyAncestor(hasTestTag("rail_top_picks"))).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodes(tren and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // La Sombra Eterna's clickable tile carries the letter "L" as text, and no image node has
        // its title as content description.
        compose.onAllNodes(hasClickAction() and hasText("La Sombra Eterna") and hasText("L")).onFirst().assertExists()
        compose.onAllNodes(hasContentDescription("La Sombra Eterna")).assertCountEquals(0)
        // Takes, for each clickable node in the tagged rail, the first text longer than one
        // character, which skips a single-letter initial shown in place of a poster.
        fun railTitles(tag: String) = compose.onAllNodes(hasAnyAncestor(hasTestTag(tag)) and hasClickAction())
            .fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().first { t -> t.text.length > 1 }.text }
        assertEquals(listOf("El Tren Nocturno"), railTitles("rail_trailers"))
        assertEquals(listOf("El Tren Nocturno", "La Sombra Eterna", "Desconocida"), railTitles("rail_top_picks"))
        compose.onNodeWithText("Trailer").performClick()
        // Robolectric records started activities instead of running them, so the trailer's VIEW
        // intent can be read back along with its URL.
        val intent = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=trenKey", intent.action to intent.dataString)
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("La Casa de Papel")
        // Series cards use the same format, and substring matching leaves the rest of the line
        // free.
        compose.onAllNodesWithText("2017 • ★ 8.3", substring = true).onFirst().assertExists()
        compose.onNodeWithText("Niebla").assertDoesNotExist()
    }

    private val movie = VodItem("7", "Uno", "1", "http://icon", "mp4", "")

    @Test fun gridPressArmsThenOpensAndMovingAwayDisarms() {
        val selected = mutableStateOf("")
        val armed = mutableStateOf("")
        val panel = mutableStateOf(false)
        val pending = mutableStateOf(false)
        val opened = mutableListOf<VodItem>()
        // The action reads and writes the selected, panel, armed and pending states passed in;
        // opened records every movie handed to the open callback.
        val press = OpenOrArmMovieAction(movie, { opened += it }, selected, panel, armed, pending)
        // The first press selects and arms the movie, opens the panel and sets pending, but does
        // not open the movie.
        press()
        assertEquals(listOf("7", "7", "true", "true"), listOf(selected.value, armed.value, "${panel.value}", "${pending.value}"))
        assertTrue(opened.isEmpty())
        // A second press on the armed movie while the panel is open hands it to the callback.
        press()
        assertEquals(listOf(movie), opened)
        panel.value = false
        // With the panel closed, a further press opens nothing more, so the count stays at 1.
        press()
        assertEquals(1, opened.size)
        // Selecting a different movie moves the selection to "8" and clears the arm.
        SelectMovieAction(movie.copy(streamId = "8"), {}, selected, armed)()
        assertEquals("8" to "", selected.value to armed.value)
    }

    @Test fun swipeOpensThePanelOnlyWithASelectionAndClosesIt() {
        val pending = mutableStateOf(false)
        val panel = mutableStateOf(false)
        // Wraps the drag amount in a Ref.FloatRef, as TvSeriesDragEnd expects, and runs the action
        // once.
        fun end(drag: Float, selection: SeriesItem?) = TvSeriesDragEnd(Ref.FloatRef().apply { element = drag }, selection, pending, panel)()
        // A 120 px drag to the left without a selection leaves the panel closed.
        end(-120f, null)
        assertEquals(false, panel.value)
        // With a selection, a 60 px drag is too short, while 120 px opens the panel and sets
        // pending.
        end(-60f, SeriesItem("1", "A", "5", "", ""))
        assertEquals(false, panel.value)
        end(-120f, SeriesItem("1", "A", "5", "", ""))
        assertEquals(true to true, panel.value to pending.value)
        // A drag of 120 px to the right closes the panel, even without a selection.
        end(120f, null)
        assertEquals(false, panel.value)
    }

    @Test fun metadataLinesArtworkAndTopPickOrder() {
        val trailer = TmdbTrailer("T", "k", "YouTube", "u")
        val media = TmdbMedia(1, TmdbMediaType.MOVIE, "Título", overview = "", rating = 7.25, year = "2020", posterUrl = "",
            backdropUrl = "", genres = listOf("Drama", "Crimen", "Misterio", "Extra"), trailers = listOf(trailer))
        // The rating 7.25 is shown with one decimal as 7.3, and only the first three of the four
        // genres appear.
        assertEquals("2020 • ★ 7.3 • Drama, Crimen, Misterio", buildMetaLine(media))
        // The card line is the same without genres; a null media gives "" for both lines.
        assertEquals("2020 • ★ 7.3", buildCardLine(media))
        assertEquals("" to "", buildMetaLine(null) to buildCardLine(null))
        // With an empty posterUrl the item's own icon is used, and a non-empty poster wins over
        // it.
        assertEquals("http://icon", movieArtworkUrl(movie, media))
        assertEquals("p", movieArtworkUrl(movie, media.copy(posterUrl = "p")))
        // The series backdrop falls back to the poster "p" when the media's backdropUrl is empty.
        assertEquals("p", seriesBackdropUrl(SeriesItem("1", "A", "", "c", ""), media.copy(posterUrl = "p")))
        val items = listOf(movie.copy(streamId = "1", name = "b"), movie.copy(streamId = "2", name = "a"), movie.copy(streamId = "3"))
        // Items with metadata sort before the one without, and a higher rating comes first: "1" at
        // 9.0, then "3" at 7.25, then "2".
        val sorted = items.sortedWith(TopPickComparator(mapOf("3" to media, "1" to media.copy(rating = 9.0))))
        assertEquals(listOf("1", "3", "2"), sorted.map { it.streamId })
        // A trailing "(year)" is split off the title; without one, the year is null.
        assertEquals("El Tren" to "2019", TmdbClient("", "", "").splitTitle("El Tren (2019)"))
        assertEquals("La Sombra" to null, TmdbClient("", "", "").splitTitle("La Sombra"))
    }
}
