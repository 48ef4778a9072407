package com.tornetia.iptv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.test.core.app.ApplicationProvider
import com.tornetia.iptv.player.ui.LiveEngine
import com.tornetia.iptv.player.ui.PlayerEventListener
import com.tornetia.iptv.player.ui.PlayerScreenAnalyticsListener
import com.tornetia.iptv.player.ui.VlcEventHandler
import com.tornetia.iptv.player.ui.VlcQuietRestartAttempt
import com.tornetia.iptv.player.ui.emitVodProgress
import com.tornetia.iptv.player.ui.isRecoverableVodSourceError
import com.tornetia.iptv.player.ui.preferSpanishAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.videolan.libvlc.MediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class VlcAndRecoveryTest {
    /**
     * The empty rule launches nothing itself; tests start MainActivity through launch and the rule
     * then finds its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var fixture: Fixture? = null

    @After fun tearDown() {
        fixture?.stop()
    }

    @Test fun vlcEngineRestartsQuietlyThenSwitchesSource() {
        fixture = Fixture().also { it.saveAccount() }
        // Written after saveAccount into the same preferences file and before launch, so the app
        // starts with VLC as its live engine.
        context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit().putString("live_engine", "VLC").commit()
        // The opened list lives on the MediaPlayer class and is shared across tests, so it is
        // cleared before this activity opens anything.
        MediaPlayer.opened.clear()
        launch()
        compose.waitForText("Canal Uno")
        // The name can appear in more than one node; the last match is the one clicked.
        compose.onAllNodesWithText("Canal Uno").onLast().performClick()
        compose.onNodeWithTag("engine_label").assertTextEquals("VLC")
        // The .m3u8 address fails: three quiet restarts inside the window, then the .ts source.
        compose.waitFor("source switch", 30_000) { MediaPlayer.opened.any { it.endsWith("101.ts") } }
        val base = fixture!!.panel.baseUrl + "/live/ana/clave/101"
        assertEquals(List(4) { "$base.m3u8" } + "$base.ts", MediaPlayer.opened.take(5).map { it.substringBefore('?') })
    }

    /**
     * restart and switch are the fixed answers of the two callbacks handed to the handler;
     * switches counts how often the switch callback ran.
     */
    private class Vlc(val restart: Boolean, val switch: Boolean) {
        val signals = mutableListOf<Pair<String, Int>>()
        val state = mutableStateOf(0)
        val playing = mutableStateOf(false)
        val lastPercent = mutableStateOf(-1f)
        val plateau = mutableStateOf(0L)
        val progress = mutableStateOf(0L)
        val buffered = mutableStateOf(0L)
        val step = mutableStateOf(2)
        val quick = mutableStateOf(2)
        val drops = mutableStateOf(1)
        val stalls = mutableStateOf(1)
        val reload = mutableStateOf(0)
        val request = mutableStateOf(0)
        var switches = 0
        /**
         * Each call builds a new handler with a new MediaPlayer and runs it at once, while all
         * states stay the same objects, so consecutive events accumulate.
         */
        fun handle(event: MediaPlayer.Event) = VlcEventHandler(
            event, MediaPlayer(org.videolan.libvlc.LibVLC(ApplicationProvider.getApplicationContext(), emptyList())), "101", true, true,
            Handler(Looper.getMainLooper()), { r, w -> signals += r to w }, "u", { restart }, { switches++; switch },
            ApplicationProvider.getApplicationContext(), state, playing, lastPercent, plateau, progress, buffered, step, quick,
            drops, stalls, mutableStateOf(0L), mutableStateOf(0L), mutableStateOf(0), reload, request,
        )()
    }

    @Test fun vlcEventsDriveTheLiveStateAndRecovery() {
        val vlc = Vlc(restart = false, switch = false)
        // Buffering at 57.8% sets state 2 and stores 57, the percentage truncated to a whole
        // number.
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.Buffering, 57.8f))
        assertEquals(2 to 57L, vlc.state.value to vlc.buffered.value)
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.Buffering, 97f))
        val plateauStart = vlc.plateau.value
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.Buffering, 98f))
        // The plateau time set at 97% is positive and stays unchanged when 98% arrives one fake
        // second later.
        assertTrue(plateauStart > 0 && vlc.plateau.value == plateauStart)
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.Playing))
        // Playing sets state 3 and resets step, quick, drops and stalls from their starting 2, 2,
        // 1 and 1 to 0.
        assertEquals(listOf(3, 0, 0, 0, 0), listOf(vlc.state.value, vlc.step.value, vlc.quick.value, vlc.drops.value, vlc.stalls.value))
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.EndReached))
        // With restart refused, EndReached sets state 4, adds one reload and one request, and asks
        // once to switch.
        assertEquals(listOf(4, 1, 1, 1), listOf(vlc.state.value, vlc.reload.value, vlc.request.value, vlc.switches))
        vlc.handle(MediaPlayer.Event(MediaPlayer.Event.EncounteredError))
        // Weights recorded: ended 3, error 2, and, because the switch callback answered false,
        // no_switch 1.
        assertEquals(listOf("live_vlc_ended" to 3, "live_vlc_error" to 2, "live_vlc_error_no_switch" to 1), vlc.signals)
        // The error sets state 1 but adds no second reload.
        assertEquals(1 to 1, vlc.state.value to vlc.reload.value)
        val quiet = Vlc(restart = true, switch = false).apply { handle(MediaPlayer.Event(MediaPlayer.Event.EndReached)) }
        // When the restart callback accepts, EndReached neither asks to switch nor reloads.
        assertEquals(0 to 0, quiet.switches to quiet.reload.value)
    }

    @Test fun quietRestartsAreLimitedInsideTheWindow() {
        val count = mutableStateOf(0)
        val reload = mutableStateOf(0)
        // A 15-second window with at most 3 quiet restarts; count and reload are the states
        // checked below.
        val attempt = VlcQuietRestartAttempt(15_000L, 3, "101", "u", mutableStateOf(0L), count, mutableStateOf(0L), reload, mutableStateOf(0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Inside the window, the first three attempts succeed and each adds a reload; the fourth
        // is refused and adds none.
        assertEquals(listOf(true, true, true, false), List(4) { attempt("error") })
        assertEquals(3, reload.value)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
        // Sixteen seconds later the 15-second window has passed, so a new attempt is allowed and
        // the count starts again at 1.
        assertTrue(attempt("error"))
        assertEquals(1, count.value)
    }

    @Test fun spanishAudioIsPreferredOnce() {
        val player = MediaPlayer(org.videolan.libvlc.LibVLC(context, emptyList()))
        player.audioTracks = arrayOf(MediaPlayer.TrackDescription(1, "English"), MediaPlayer.TrackDescription(2, "Español - [es]"))
        // The track labelled Español is chosen over English; a second call on the same player
        // returns false, so the choice is made only once.
        assertTrue(preferSpanishAudioTrack(player))
        assertEquals(false, preferSpanishAudioTrack(player))
    }

    /** The player screen's recovery state, as PlayerEventListener and the analytics listener share it. */
    private class Screen(live: Boolean) {
        /**
         * A real ExoPlayer built under Robolectric, which the listener receives.
         */
        val player: ExoPlayer = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val vlcIds = mutableStateListOf<String>()
        /**
         * step starts at 3, so a reset to 0 is visible; position 62000 is the playback point a VOD
         * retry should resume from.
         */
        val step = mutableStateOf(3)
        val reload = mutableStateOf(0)
        val request = mutableStateOf(0)
        val vodRetries = mutableStateOf(0)
        val vodReload = mutableStateOf(0)
        val position = mutableStateOf(62_000L)
        val pendingSeek = mutableStateOf(0L)
        /**
         * Collects the reasons passed to the source-down callback.
         */
        val downs = mutableListOf<String>()
        /**
         * Shorthand for states the tests never read back.
         */
        private fun <T> s(v: T): MutableState<T> = mutableStateOf(v)
        val listener = PlayerEventListener(
            live, false, player, { false }, { false }, ApplicationProvider.getApplicationContext(), s(false), s(0), s(false), s(0L), s(0L),
            s(0L), s(0), s(0), s(false), s(0), s(0), vodRetries, s(0L), reload, request, s(0L), s(false), s(false), "101", "u", true,
            { downs += it }, step, true, vlcIds, mutableStateListOf(), s(LiveEngine.AUTO), s(false), s(0), position, pendingSeek, vodReload, s(true),
        )
        /**
         * Shares vlcIds, step, reload and request with the listener, so both act on the same
         * recovery state.
         */
        val analytics = PlayerScreenAnalyticsListener(
            live, false, true, true, "101", vlcIds, mutableStateListOf(), "u", s(LiveEngine.AUTO), s(0L), step, reload, request, s(false), s(0),
            ApplicationProvider.getApplicationContext(),
        )
    }

    /**
     * Wraps an HTTP status error with the given code in a PlaybackException marked
     * ERROR_CODE_IO_BAD_HTTP_STATUS.
     */
    private fun http(code: Int) = PlaybackException("http", HttpDataSource.InvalidResponseCodeException(
        code, null, null, emptyMap(), DataSpec(android.net.Uri.parse("http://x")), ByteArray(0)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)

    @Test fun exoRecoveryRetriesVodTwiceAndMovesLiveToVlc() {
        // HTTP 503 and a failed connection count as recoverable; HTTP 404 and a decoding failure
        // do not.
        assertEquals(listOf(true, false, true, false), listOf(
            isRecoverableVodSourceError(http(503)), isRecoverableVodSourceError(http(404)),
            isRecoverableVodSourceError(PlaybackException("net", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)),
            isRecoverableVodSourceError(PlaybackException("dec", null, PlaybackException.ERROR_CODE_DECODING_FAILED)),
        ))
        val vod = Screen(live = false)
        // Three 503 errors: retries and reloads stop at 2, pendingSeek takes the 62000 ms
        // position, and vod_source_down is reported once.
        repeat(3) { vod.listener.onPlayerError(http(503)) }
        assertEquals(listOf(2, 2), listOf(vod.vodRetries.value, vod.vodReload.value))
        assertEquals(62_000L to listOf("vod_source_down"), vod.pendingSeek.value to vod.downs)

        val live = Screen(live = true)
        live.listener.onPlayerError(PlaybackException("behind", BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        // Falling behind the live window resets step from 3 to 0 and adds one reload and one
        // request.
        assertEquals(listOf(0, 1, 1), listOf(live.step.value, live.reload.value, live.request.value))
        // An event time on empty timelines with every time at zero; only the audio sink
        // discontinuity matters here.
        live.analytics.onAudioSinkError(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime(
            0, androidx.media3.common.Timeline.EMPTY, 0, null, 0, androidx.media3.common.Timeline.EMPTY, 0, null, 0, 0,
        ), AudioSink.UnexpectedDiscontinuityException(1_000, 2_000))
        assertEquals(listOf("101"), live.vlcIds.toList())
        // The discontinuity adds channel 101 to vlcIds and a second reload.
        assertEquals(2, live.reload.value)
    }

    @Test fun vodProgressIsReportedOnlyWhenKnownOrForced() {
        val sent = mutableListOf<Triple<Long, Long, Boolean>>()
        val onProgress: (Long, Long, Boolean) -> Unit = { p, d, e -> sent += Triple(p, d, e) }
        val pos = mutableStateOf(5_000L)
        val dur = mutableStateOf(0L)
        val ended = mutableStateOf(true)
        // With the first argument true, nothing is sent, even when the last argument forces a
        // report.
        emitVodProgress(true, null, onProgress, pos, dur, ended, true)
        // Unforced with a duration of 0, nothing is sent.
        emitVodProgress(false, null, onProgress, pos, dur, ended, false)
        assertTrue(sent.isEmpty())
        // Forced, the report goes out with the unknown duration 0 and the ended flag true.
        emitVodProgress(false, null, onProgress, pos, dur, ended, true)
        dur.value = 60_000L
        // Once the duration is 60000 ms, an unforced call reports as well.
        emitVodProgress(false, null, onProgress, pos, dur, ended, false)
        assertEquals(listOf(Triple(5_000L, 0L, true), Triple(5_000L, 60_000L, true)), sent)
    }
}
