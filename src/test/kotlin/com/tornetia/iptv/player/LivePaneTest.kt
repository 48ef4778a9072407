/*
 * Tests the live scene through the UI and unit-tests the preview's recovery listener. The UI test
 * blocks an id in the iptv_settings preferences before launch. It then checks that the Adultos
 * category and its channel stay hidden, that the preview falls back from the .m3u8 candidate to
 * the .ts one, and that category filters, search and opening the full player work. Mini builds a
 * fresh listener around its own ExoPlayer and observable counters, so each recovery case starts at
 * source 0 with everything zeroed.
 */
package com.tornetia.iptv.player

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.tornetia.iptv.player.ui.HomeLiveMiniPlayerListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class LivePaneTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val fixture = Fixture()

    @After fun tearDown() = fixture.stop()

    @Test fun liveSceneListsFiltersPreviewsAndOpensChannels() {
        fixture.saveAccount()
        // commit writes synchronously, so the blocked set is stored before launch; the assertions
        // below show that it hides Adultos and Canal Privado.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
            .edit().putStringSet("blocked_live", setOf("30")).commit()
        val activity = launch()
        compose.waitForText("Canal Dos")
        compose.onNodeWithText("Adultos").assertDoesNotExist()
        compose.onNodeWithText("Canal Privado").assertDoesNotExist()
        compose.onNodeWithText("EN VIVO").assertExists()
        // When no player exists yet, the null chain yields the text "null", so the waits keep
        // polling.
        fun previewUri() = (findView(activity.get().window.decorView) { it is PlayerView } as PlayerView?)
            ?.player?.currentMediaItem?.localConfiguration?.uri.toString()
        compose.waitFor("first candidate") { previewUri().endsWith("/live/ana/clave/101.m3u8") }
        // The .m3u8 address answers 404: the preview moves on to the .ts candidate.
        compose.waitFor("next candidate", 60_000, 250) { previewUri().endsWith("/live/ana/clave/101.ts") }
        compose.onNodeWithText("Deportes").performClick()
        compose.waitForText("Deportes Uno")
        compose.onNodeWithText("Noticias").performClick()
        // Searching "uno" within Noticias hides Canal Dos; clearing the query brings it back.
        compose.onNodeWithText("Buscar canal").performTextReplacement("uno")
        compose.waitFor("search") { compose.onAllNodesWithText("Canal Dos").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Buscar canal").performTextReplacement("")
        compose.waitForText("Canal Dos")
        compose.onAllNodesWithText("Canal Dos").onFirst().performClick()
        // Clicking a channel opens the full player, tagged player_screen, which shows the
        // channel's name.
        compose.onNodeWithTag("player_screen").assertExists()
        compose.waitForText("Canal Dos")
    }

    private class Mini {
        val player: ExoPlayer = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val sourceIndex = mutableStateOf(0)
        val behind = mutableStateOf(0)
        val step = mutableStateOf(0)
        val nonce = mutableStateOf(0)
        val disabled = mutableStateOf(false)
        /**
         * Collects every failure reason the listener reports through its callback.
         */
        val failures = mutableListOf<String>()
        val listener = HomeLiveMiniPlayerListener(
            "a.m3u8", sourceIndex, listOf("a.m3u8", "a.ts"), "a.m3u8", behind, step, nonce, { failures += it }, player, disabled,
        )
    }

    private val behindError = PlaybackException("behind", BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
    private val ioError = PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)

    @Test fun previewRecoveryMovesOnAfterEndErrorAndRepeatedLiveWindowLoss() {
        // Reaching STATE_ENDED moves to the next candidate and bumps nonce and step, so each goes
        // from 0 to 1.
        val ended = Mini().apply { listener.onPlaybackStateChanged(androidx.media3.common.Player.STATE_ENDED) }
        assertEquals(listOf(1, 1, 1), listOf(ended.sourceIndex.value, ended.nonce.value, ended.step.value))

        // An HTTP I/O error reports "error" and advances to source 1.
        val failed = Mini().apply { listener.onPlayerError(ioError) }
        assertEquals(listOf("error"), failed.failures)
        assertEquals(1, failed.sourceIndex.value)

        // A first loss of the live window keeps source 0, counts behind up to 1 and leaves nonce
        // at 0.
        val behind = Mini().apply { listener.onPlayerError(behindError) }
        assertEquals(listOf(0, 1, 0), listOf(behind.sourceIndex.value, behind.behind.value, behind.nonce.value))
        assertEquals(listOf("behind_live_window"), behind.failures)
        // A second loss is reported as a loop, followed by another "behind_live_window", and the
        // listener moves to source 1 with behind reset to 0.
        behind.listener.onPlayerError(behindError)
        assertEquals(listOf("behind_live_window", "behind_live_window_loop", "behind_live_window"), behind.failures)
        assertEquals(listOf(1, 0), listOf(behind.sourceIndex.value, behind.behind.value))

        // With disabled set, an error changes neither the source index nor nonce.
        val disabled = Mini().apply { disabled.value = true; listener.onPlayerError(ioError) }
        assertEquals(listOf(0, 0), listOf(disabled.sourceIndex.value, disabled.nonce.value))
    }
}
