/*
 * Drives the account screen, the live and movie catalogues and the settings through the Compose UI
 * under Robolectric, then checks the panel client and the JSON helpers directly against the local
 * panel the Fixture serves. The UI test launches the activity with launch and waits on visible
 * texts, because connecting and loading happen asynchronously while the controller reports isBusy.
 * The steps are ordered: a wrong password and an unreachable server are tried before the correct
 * login, and settings are changed before the activity is recreated, so the later checks show that
 * the choices were persisted.
 */
package com.tornetia.iptv.player

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.tornetia.iptv.player.data.PanelException
import com.tornetia.iptv.player.data.XtreamClient
import com.tornetia.iptv.player.data.optAnyAsString
import com.tornetia.iptv.player.data.optStringSafe
import iptvstubs.PanelServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class AccountAndCatalogTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Fixture, with
     * its own panel and data directory, and tearDown stops it.
     */
    private val fixture = Fixture()

    @After fun tearDown() = fixture.stop()

    /**
     * Fills the three login fields by their labels and presses Conectar, with the user fixed to
     * "ana". performTextReplacement replaces the whole field, so repeated calls never append to
     * the previous attempt.
     */
    private fun connect(server: String, password: String) {
        compose.onNodeWithText("Servidor").performTextReplacement(server)
        compose.onNodeWithText("Usuario").performTextReplacement("ana")
        compose.onNodeWithText("Contraseña").performTextReplacement(password)
        compose.onNodeWithText("Conectar").performClick()
    }

    @Test fun accountCatalogAndSettingsAsANewUser() {
        val activity = launch()
        compose.waitForText("Conectar")
        // The panel refuses the password "mala", so the credential error appears instead of a
        // connection.
        connect(fixture.panel.baseUrl, "mala")
        compose.waitForText("Usuario o contraseña incorrectos.")
        // Nothing listens on port 1 of the loopback address, so the connection fails; the check
        // matches a substring because the message goes on after "No se pudo conectar".
        connect("http://127.0.0.1:1", "clave")
        compose.waitForText("No se pudo conectar", substring = true)
        connect(fixture.panel.baseUrl, "clave")
        // The counts come from the fixture panel's data: 4 channels, 4 movies and 3 series.
        compose.waitForText("Conectado: 4 canales, 4 películas, 3 series.")

        compose.onNodeWithText("En vivo").performClick()
        compose.waitForText("Canal Dos")
        // The Deportes filter shows only its own channels, so Canal Dos from Noticias must
        // disappear.
        compose.onNodeWithText("Deportes").performClick()
        compose.waitForText("Deportes Uno")
        compose.onNodeWithText("Canal Dos").assertDoesNotExist()
        compose.onNodeWithText("Noticias").performClick()
        // Searching "dos" inside Noticias; waitUntil polls until no node shows Canal Uno, and
        // Canal Dos must still be listed.
        compose.onNodeWithText("Buscar canal").performTextReplacement("dos")
        compose.waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("Canal Uno")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Canal Dos")
        compose.onNodeWithText("Recargar").performClick()
        // isBusy is read right after the click and before any wait, so it must already be set when
        // Recargar is pressed.
        assertTrue(activity.get().controller.state.isBusy)
        waitFor("reload") { !activity.get().controller.state.isBusy }

        compose.onNodeWithText("Películas").performClick()
        compose.waitForText("La Sombra")
        compose.onNodeWithText("Drama").performClick()
        compose.waitForText("Lluvia Lejana")

        compose.onNodeWithText("Ajustes").performClick()
        // Picks TS, the option labelled 3, VLC, and blocks the Adultos category before recreating
        // the activity.
        compose.onNodeWithText("TS").performClick()
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText("VLC").performClick()
        compose.onNodeWithText("Adultos").performClick()
        // Recreating rebuilds the activity, so the selections asserted below must come from stored
        // settings and not from memory; once blocked, the category's label reads "Bloqueada:
        // Adultos".
        activity.recreate()
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("TS").assertIsSelected()
        compose.onNodeWithText("3").assertIsSelected()
        compose.onNodeWithText("VLC").assertIsSelected()
        compose.onNodeWithText("Bloqueada: Adultos").assertIsSelected()
    }

    @Test fun clientParsesThePanelsJson() {
        // The address is passed without its scheme, yet the URLs asserted below start with the
        // full baseUrl, so the client accepts this form.
        val client = XtreamClient(fixture.panel.baseUrl.removePrefix("http://"), "ana", "clave")
        client.authenticate()
        assertEquals(listOf("Noticias", "Deportes", "Adultos"), client.liveCategories().map { it.name })
        val channel = client.liveChannels().first()
        assertEquals("101" to "10", channel.streamId to channel.categoryId)
        // A channel has two playback candidates in this order, .m3u8 first and then .ts, each
        // built as baseUrl/live/user/password/streamId.
        assertEquals(listOf("${fixture.panel.baseUrl}/live/ana/clave/101.m3u8", "${fixture.panel.baseUrl}/live/ana/clave/101.ts"), channel.candidates)
        val movie = client.movies().first()
        // The movie URL uses the extension from the panel's data, wav in this fixture.
        assertEquals("${fixture.panel.baseUrl}/movie/ana/clave/1001.wav", client.movieUrl(movie))
        val seasons = client.seriesEpisodes("501")
        // Episodes are grouped by season number, and the keys come in the order 1, 2.
        assertEquals(listOf(1, 2), seasons.keys.toList())
        assertEquals(listOf("Piloto", "La llave"), seasons.getValue(1).map { it.title })
        // Series 502 has no episodes, yet the result still holds season 1 with an empty list
        // instead of an empty map.
        assertEquals(mapOf(1 to emptyList<Any>()), client.seriesEpisodes("502"))
        assertEquals("Noticias de la mañana", client.shortEpg("101").single().title)
        // A channel without guide entries gives an empty list and does not throw.
        assertTrue(client.shortEpg("102").isEmpty())
    }

    @Test fun clientReportsRefusalsUnreachableServersAndBadAnswers() {
        // Returns "" when the block does not throw and the PanelException message when it does;
        // any other exception escapes and fails the test.
        fun message(block: () -> Unit) = try { block(); "" } catch (e: PanelException) { e.message.orEmpty() }
        assertEquals("Usuario o contraseña incorrectos.", message { XtreamClient(fixture.panel.baseUrl, "ana", "otra").authenticate() })
        assertTrue(message { XtreamClient("http://127.0.0.1:1", "ana", "clave").liveCategories() }.startsWith("No se pudo conectar"))
        // Overwriting the served movie list with HTML makes get_vod_streams answer with something
        // that is not JSON, and the error message names that action.
        File(fixture.dir, "data/vod_streams.json").writeText("<html>")
        assertEquals("Respuesta no válida del servidor (get_vod_streams).", message { XtreamClient(fixture.panel.baseUrl, "ana", "clave").movies() })
    }

    @Test fun jsonHelpersReadNumbersAsTextAndMissingAsEmpty() {
        val obj = JSONObject("""{"a": 12, "b": 1.5, "c": null, "d": "x"}""")
        // Numbers come back as text (12 gives "12", 1.5 gives "1.5"), while a JSON null and a
        // missing key both give "".
        assertEquals(listOf("12", "1.5", "", "", "x"), listOf("a", "b", "c", "z", "d").map { optAnyAsString(obj, it) })
        // optStringSafe also turns a JSON null and a missing key into "", rather than the text
        // "null".
        assertEquals(listOf("", "", "x"), listOf("c", "z", "d").map { optStringSafe(obj, it) })
    }
}
