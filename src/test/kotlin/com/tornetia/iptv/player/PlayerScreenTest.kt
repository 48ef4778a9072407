/*
 * Plays a movie, a series episode and live channels through the full-screen player in one test. It
 * checks the notice for a missing source, seeking, zoom, resuming, the next-episode prompts, the
 * guide, channel search and swipe zapping. The helpers find the PlayerView in the activity's view
 * tree to read its player, resize mode and current URI; uri gives the text "null" before any
 * player exists. The steps build on one another: the resume range checked later comes from the
 * earlier seek, and Continuar episodio needs the episode played before it.
 */
package com.tornetia.iptv.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class PlayerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val fixture = Fixture()

    @After fun tearDown() = fixture.stop()

    private fun playerView(activity: android.app.Activity) = findView(activity.window.decorView) { it is PlayerView } as PlayerView?
    private fun uri(activity: android.app.Activity) = playerView(activity)?.player?.currentMediaItem?.localConfiguration?.uri.toString()

    /** Overlay controls hide themselves; a tap shows them again. */
    private fun overlay(button: String) {
        // Taps the screen only when the button is missing, so a button that is already visible is
        // clicked directly.
        if (compose.onAllNodesWithText(button).fetchSemanticsNodes().isEmpty()) compose.onNodeWithTag("player_screen").performClick()
        compose.onNodeWithText(button).performClick()
    }

    @Test fun moviesEpisodesAndChannelsPlayWithTheirControlsAndSheets() {
        fixture.saveAccount()
        val activity = launch()
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Películas").performClick()
        compose.waitForText("Reproducir")
        // The featured movie has no stream file: the source-down notice offers recommendations.
        compose.onNodeWithText("Reproducir").performClick()
        // The notice waits for the failed load, so it gets a 60 000 ms timeout.
        compose.waitForText("No se pudo cargar este contenido. Puedes intentar otra opción recomendada.", timeoutMs = 60_000)
        compose.onNodeWithText("Reintentar").assertExists()
        compose.onNodeWithText("Ver recomendaciones").performClick()
        compose.onNodeWithText("El Tren (2019)").performClick()
        // Accepts STATE_ENDED as well as STATE_READY, in case the short clip finishes before the
        // check.
        compose.waitFor("movie ready") { playerView(activity.get())?.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        // Pausing keeps the position still while the seek is checked.
        playerView(activity.get())!!.player!!.pause()
        assertTrue(uri(activity.get()).endsWith("/movie/ana/clave/1001.wav"))
        // Sets the seek bar to half through its semantics action and waits for a position of at
        // least 9 000 ms.
        compose.onNodeWithTag("seek_bar").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitFor("seek") { playerView(activity.get())!!.player!!.currentPosition >= 9_000 }
        overlay("Ajustes")
        compose.onNodeWithText("Zoom").performClick()
        // The Zoom option switches the PlayerView's resize mode to RESIZE_MODE_ZOOM.
        compose.waitFor("zoom") { playerView(activity.get())!!.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM }
        compose.onNode(hasText("Cerrar") and hasAnyAncestor(androidx.compose.ui.test.isDialog())).performClick()
        overlay("Volver")
        compose.waitForText("Seguir viendo")
        compose.onNode(hasText("El Tren (2019)") and hasAnyAncestor(hasTestTag("rail_continue_watching"))).performClick()
        compose.onNode(hasText("Reproducir") and hasAnyAncestor(androidx.compose.ui.test.isDialog())).performClick()
        // A position between 9 000 and 19 000 ms shows that playback resumed near the earlier seek
        // point rather than at 0.
        compose.waitFor("resumed") { playerView(activity.get())?.player?.currentPosition in 9_000L..19_000L }
        // The finished movie offers the rest of its category.
        compose.waitFor("movie ended") { playerView(activity.get())?.player?.playbackState == Player.STATE_ENDED }
        compose.waitForText("Desconocida")
        overlay("Volver")

        compose.onNodeWithText("Series").performClick()
        compose.waitForText("La Casa")
        compose.onAllNodesWithText("La Casa").onLast().performClick()
        compose.waitForText("Reproducir episodio")
        compose.onNodeWithText("Reproducir episodio").performClick()
        // Starting the episode shows the next-episode prompt, and Después dismisses it.
        compose.waitForText("Siguiente episodio: La llave")
        compose.onNodeWithText("Después").performClick()
        compose.onNodeWithText("Siguiente episodio: La llave").assertDoesNotExist()
        overlay("Volver")
        compose.waitForText("Continuar episodio")
        compose.onNodeWithText("Continuar episodio").performClick()
        // Continuing the episode offers Ver siguiente, which switches playback to stream 9002.
        compose.waitForText("Ver siguiente")
        compose.onNodeWithText("Ver siguiente").performClick()
        compose.waitFor("next episode") { uri(activity.get()).endsWith("/series/ana/clave/9002.wav") }
        overlay("Volver")
        // The second Volver leaves the series detail.
        compose.onNodeWithText("Volver").performClick()

        compose.onNodeWithText("En vivo").performClick()
        compose.onAllNodesWithText("Canal Uno").onLast().performClick()
        // As in the live pane, channel 101's .m3u8 candidate fails and the player moves on to .ts,
        // so the wait gets 60 000 ms.
        compose.waitFor("live switch to .ts", 60_000, 250) { uri(activity.get()).endsWith("/live/ana/clave/101.ts") }
        overlay("Guía")
        // Guide entries read start - end, two spaces, then the title.
        compose.waitForText("08:00 - 09:00  Noticias de la mañana")
        overlay("Canales")
        compose.onNodeWithText("Buscar canal").performTextReplacement("dos")
        // Searching "dos" in the channel sheet hides Deportes Uno.
        compose.waitFor("channel search") { compose.onAllNodesWithText("Deportes Uno").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Canal Dos").onLast().performClick()
        // Matching on "/102." accepts either candidate extension.
        compose.waitFor("switched channel") { uri(activity.get()).contains("/live/ana/clave/102.") }
        // Swiping up on the player switches from channel 102 back to 101.
        compose.onNodeWithTag("player_screen").performTouchInput { swipeUp() }
        compose.waitFor("swiped channel") { uri(activity.get()).contains("/live/ana/clave/101.") }
    }
}
