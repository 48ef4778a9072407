/*
 * Renders the full-screen player for a movie, an episode or a live channel, using ExoPlayer or,
 * for live streams, a LibVLC surface, and wires every recovery path into shared Compose state.
 * PlayerScreen keeps many remembered MutableState values and passes them by reference to the Exo
 * listeners, the VLC event handler and the VLC restart helper, which change the screen's state
 * directly instead of returning results. Live playback walks an ordered candidate list through
 * liveSourceIndex. Bumping liveRequestNonce rebuilds the player, and bumping liveReloadNonce
 * changes the URL it plays. A 500 ms loop drives position, progress reports and the next-episode
 * prompt, while the overlay, sheets, source-down notice and settings dialog read the same state.
 */
package com.tornetia.iptv.player.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.tornetia.iptv.player.data.AppSettings
import com.tornetia.iptv.player.data.EpgProgram
import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.LiveStreamFormatPreference
import com.tornetia.iptv.player.logging.AppLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import kotlin.jvm.internal.Ref

/**
 * Only LIVE changes behaviour here: isLivePlayback is true for LIVE alone, so MOVIE and EPISODE
 * both take the VOD path, and whether a next episode exists depends on onPlayNextEpisode, not on
 * the kind.
 */
enum class PlaybackKind { MOVIE, EPISODE, LIVE }

/** What the home hands to the player: a movie or an episode by its address, or a live channel. */
data class PlaybackRequest(
    val kind: PlaybackKind,
    val id: String,
    val title: String,
    val url: String = "",
    val channel: LiveChannel? = null,
    val categoryId: String = "",
    val startPositionMs: Long = 0L,
    val seriesId: String = "",
    val nextEpisodeTitle: String? = null,
)

/** A source is taken as down once its down signals weigh this much. */
private const val SOURCE_DOWN_SIGNAL_LIMIT = 6
/** Exo live issues on one channel before an automatic engine moves it to VLC. */
private const val EXO_LIVE_ISSUES_BEFORE_VLC = 3
/**
 * Sent with every Exo player built here and with the HLS probe in the launched effect below.
 */
private const val USER_AGENT = "Mozilla/5.0 (Linux; Android) IPTV Player"

/**
 * onVodProgress receives (position, duration, ended) through emitVodProgress. onPositionChanged is
 * called on every 500 ms tick while an Exo player exists. A null onPlayNextEpisode means no next
 * episode, so a finished title offers the recommendations sheet instead of the prompt.
 */
@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    settings: AppSettings,
    channels: List<LiveChannel>,
    recommendations: List<PlayerRecommendation>,
    loadEpg: suspend (String) -> List<EpgProgram>,
    onVodProgress: (Long, Long, Boolean) -> Unit,
    onSwitchLiveChannel: (LiveChannel) -> Unit,
    onOpenRecommendation: (String) -> Unit,
    onPlayNextEpisode: (() -> Unit)?,
    onBack: () -> Unit,
    onPositionChanged: (Long) -> Unit = PlayerScreenLongNoOp,
) {
    val context = LocalContext.current
    // Remembered without keys, so the device profile is read once per composition lifetime and not
    // on every recomposition.
    val profile = remember { deviceProfileOf(context) }
    val isTvDevice = profile.isTv
    val isLivePlayback = request.kind == PlaybackKind.LIVE
    // Without a channel the request id stands in. This id is the key for the VLC fallback list,
    // the Exo-preferred list and channel navigation.
    val currentStreamId = request.channel?.streamId ?: request.id
    val scope = rememberCoroutineScope()
    // VLC events are posted through this handler, so the state writes in VlcEventHandler run on
    // the main looper.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    val playbackEnded = remember { mutableStateOf(false) }
    val livePlaybackState = remember { mutableStateOf(Player.STATE_IDLE) }
    val liveIsPlaying = remember { mutableStateOf(false) }
    val liveBufferedMs = remember { mutableStateOf(0L) }
    val livePositionMs = remember { mutableStateOf(0L) }
    // Reset to 0 by a live source switch and by a VLC fallback, so any readiness timing starts
    // again for the new source.
    val exoReadySinceRealtimeMs = remember { mutableStateOf(0L) }
    val mobileRestoreCount = remember { mutableStateOf(0) }
    // Accumulates the weights passed to registerSourceDownSignal. For example, three signals of
    // weight 2 reach SOURCE_DOWN_SIGNAL_LIMIT (6) and raise the notice.
    val sourceDownSignalCount = remember { mutableStateOf(0) }
    val defaultTrackPrefsApplied = remember { mutableStateOf(false) }
    val vodPlaybackState = remember { mutableStateOf(Player.STATE_IDLE) }
    val vodBufferedPercent = remember { mutableStateOf(0) }
    val vodErrorRetryCount = remember { mutableStateOf(0) }
    val vodPlaybackStartRealtimeMs = remember { mutableStateOf(0L) }
    // Appended to the live URL through appendReconnectNonce, so bumping it changes
    // activePlaybackUrl and with it the keys of the Exo player and the VLC MediaPlayer.
    val liveReloadNonce = remember { mutableStateOf(0) }
    // A key of the Exo remember and of the VLC player, so bumping it rebuilds the player even when
    // the URL stays the same.
    val liveRequestNonce = remember { mutableStateOf(0) }
    val playbackDurationMs = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val vodFirstFrameRendered = remember { mutableStateOf(false) }
    val liveRecoveryStep = remember { mutableStateOf(0) }
    // Stream ids that the automatic engine has moved to VLC. The list lives only as long as this
    // screen.
    val vlcFallbackStreamIds = remember { mutableStateListOf<String>() }
    // Stream ids that stay on Exo. Membership here overrides the VLC fallback list in
    // useVlcForLive and blocks fallbackCurrentLiveToVlc.
    val exoPreferredStreamIds = remember { mutableStateListOf<String>() }
    // A stored engine name that is not an entry makes valueOf throw, and runCatching turns that
    // into AUTO.
    val liveEngine = remember { mutableStateOf(runCatching { LiveEngine.valueOf(settings.liveEngine) }.getOrDefault(LiveEngine.AUTO)) }
    val showOverlayControls = remember { mutableStateOf(true) }
    val liveOverlayTick = remember { mutableStateOf(0) }
    // Seeded with the resume position, so leaving the screen before the first tick still reports
    // that position.
    val playbackPositionMs = remember { mutableStateOf(request.startPositionMs) }
    // Used as the seek target only when a VOD reload has bumped vodReloadNonce above 0.
    val pendingVodRetrySeekMs = remember { mutableStateOf(0L) }
    val vodReloadNonce = remember { mutableStateOf(0) }
    val completionProgressReported = remember { mutableStateOf(false) }
    // Index into liveCandidates. Only trySwitchLiveSource advances it, and a format change in the
    // settings dialog resets it to 0.
    val liveSourceIndex = remember { mutableStateOf(0) }
    val liveLastBufferingPercent = remember { mutableStateOf(-1f) }
    val vlcBufferPlateauSinceMs = remember { mutableStateOf(0L) }
    val liveLastProgressRealtimeMs = remember { mutableStateOf(0L) }
    val vlcQuickRestartCount = remember { mutableStateOf(0) }
    val vlcBufferDropCount = remember { mutableStateOf(0) }
    val vlcStallRestartCount = remember { mutableStateOf(0) }
    val vlcLastAudioProgressRealtimeMs = remember { mutableStateOf(0L) }
    val vlcLastRestartRealtimeMs = remember { mutableStateOf(0L) }
    val vlcWatchdogLastRestartMs = remember { mutableStateOf(0L) }
    val showChannelsSheet = remember { mutableStateOf(false) }
    val showEpgSheet = remember { mutableStateOf(false) }
    val showRecommendationsSheet = remember { mutableStateOf(false) }
    val showSourceDownNotice = remember { mutableStateOf(false) }
    val showNextEpisodePrompt = remember { mutableStateOf(false) }
    // Set once the prompt has been offered, so dismissing it does not bring it back later in the
    // same episode.
    var nextEpisodePromptOffered by remember { mutableStateOf(false) }
    val showPlayerSettingsDialog = remember { mutableStateOf(false) }
    val channelQuery = remember { mutableStateOf("") }
    val overlayControlsFocused = remember { mutableStateOf(false) }
    val overlayControlsInteractionTick = remember { mutableStateOf(0) }
    val draggingSeekBar = remember { mutableStateOf(false) }
    val pendingSeekPositionMs = remember { mutableStateOf(0L) }
    val resizeMode = remember { mutableIntStateOf(settings.resizeMode) }
    // Local copies of settings, so a change in the dialog recomposes at once, and each change is
    // also written back to settings.
    var formatPreference by remember { mutableStateOf(settings.liveStreamFormat) }
    var bufferPreset by remember { mutableIntStateOf(settings.liveBufferPreset) }
    var exoLiveIssueCount by remember { mutableIntStateOf(0) }
    var epgPrograms by remember { mutableStateOf<List<EpgProgram>>(emptyList()) }

    // Live candidates in the preferred order, each followed by its alternate format.
    val liveCandidates = remember(request.channel, formatPreference) {
        // Rebuilt when the channel or format preference changes. All alternates follow all ordered
        // entries, so [A, B] with alternates A2 and B2 gives [A, B, A2, B2]. mapNotNull drops
        // candidates that have no alternate, and distinct drops any alternate equal to an entry
        // already listed.
        val ordered = prioritizeLivePlaybackCandidates(request.channel?.candidates.orEmpty(), formatPreference, isTvDevice, isAmlogicDevice())
        (ordered + ordered.mapNotNull { buildAlternateLivePlaybackUrl(it) }).distinct()
    }
    // An index past the end yields an empty URL, and a blank URL keeps Exo from being built.
    val activePlaybackUrlRaw = if (isLivePlayback) liveCandidates.getOrNull(liveSourceIndex.value).orEmpty() else request.url
    // Only live URLs carry the reconnect nonce; VOD plays request.url as given.
    val activePlaybackUrl = if (isLivePlayback) appendReconnectNonce(activePlaybackUrlRaw, liveReloadNonce.value) else activePlaybackUrlRaw
    val engineAutoAllowed = liveEngine.value == LiveEngine.AUTO
    // VLC is used when the engine is set to VLC, or under AUTO when this stream was moved to VLC
    // and is not Exo-preferred. EXO never takes this path, and VOD never uses VLC.
    val useVlcForLive = isLivePlayback && (liveEngine.value == LiveEngine.VLC ||
        (engineAutoAllowed && currentStreamId in vlcFallbackStreamIds && currentStreamId !in exoPreferredStreamIds))

    // Only shows the notice and the overlay; it does not change the source or the engine.
    val triggerSourceDownFallback: (String) -> Unit = { reason ->
        AppLog.w(PLAYBACK_LOG_TAG, "source down reason=$reason streamId=$currentStreamId url=$activePlaybackUrl")
        showSourceDownNotice.value = true
        showOverlayControls.value = true
    }
    // The notice can be raised again by each later signal, since the count stays at or above the
    // limit.
    val registerSourceDownSignal: (String, Int) -> Unit = { reason, weight ->
        sourceDownSignalCount.value += weight
        if (sourceDownSignalCount.value >= SOURCE_DOWN_SIGNAL_LIMIT) triggerSourceDownFallback(reason)
    }
    // With four candidates at index 3, 3 + 1 < 4 fails and it returns false, leaving the caller to
    // try another recovery. On success, the nonce bump rebuilds the player on the next candidate.
    val trySwitchLiveSource: () -> Boolean = {
        if (liveSourceIndex.value + 1 < liveCandidates.size) {
            liveSourceIndex.value += 1
            liveRecoveryStep.value += 1
            exoReadySinceRealtimeMs.value = 0L
            liveRequestNonce.value += 1
            AppLog.i(PLAYBACK_LOG_TAG, "live source switch index=${liveSourceIndex.value} url=${liveCandidates[liveSourceIndex.value]}")
            true
        } else {
            false
        }
    }
    // Every call counts an issue. The && short-circuit skips the fallback for the first two, and
    // from the third on each issue tries it. The fallback still returns false unless its own AUTO,
    // live and not-Exo-preferred checks pass.
    val registerExoLiveIssueAndMaybeFallback: (String) -> Boolean = { reason ->
        exoLiveIssueCount += 1
        exoLiveIssueCount >= EXO_LIVE_ISSUES_BEFORE_VLC && fallbackCurrentLiveToVlc(
            engineAutoAllowed, isLivePlayback, useVlcForLive, currentStreamId, vlcFallbackStreamIds, exoPreferredStreamIds,
            activePlaybackUrl, liveEngine, exoReadySinceRealtimeMs, liveRecoveryStep, liveReloadNonce, liveRequestNonce,
            showOverlayControls, liveOverlayTick, context, "exo-$reason", "Cambiando a otro reproductor...",
        )
    }
    // Returns false when the current stream is not in channels or the offset leaves the list. For
    // example, index 0 with offset -1 makes getOrNull(-1) null, so nothing is switched.
    val switchLiveChannelByOffset: (Int) -> Boolean = { offset ->
        val index = channels.indexOfFirst { it.streamId == currentStreamId }
        val target = if (index < 0) null else channels.getOrNull(index + offset)
        if (target != null) onSwitchLiveChannel(target)
        target != null
    }
    // Bumping liveOverlayTick restarts the auto-hide timer. Bumping the interaction tick also
    // restarts it, for the focus case.
    val revealOverlayControls: (Boolean) -> Unit = { focusControls ->
        showOverlayControls.value = true
        liveOverlayTick.value += 1
        if (focusControls) overlayControlsInteractionTick.value += 1
    }

    // A short-segment HLS channel stays on Exo even when the automatic engine would move it.
    LaunchedEffect(activePlaybackUrlRaw) {
        // Keyed on the raw URL, so nonce reloads of the same source do not probe again.
        // engineAutoAllowed is the value captured when the effect starts.
        if (isLivePlayback && engineAutoAllowed && detectNeedsExo(activePlaybackUrlRaw, USER_AGENT)) {
            // The check keeps the list free of duplicates when the same channel probes again from
            // another candidate.
            if (currentStreamId !in exoPreferredStreamIds) exoPreferredStreamIds.add(currentStreamId)
        }
    }

    // Any key change builds a new player: a new URL or nonce, a VOD retry, a live request, a
    // switch to VLC or a new buffer preset.
    val exoPlayer: ExoPlayer? = remember(activePlaybackUrl, vodReloadNonce.value, liveRequestNonce.value, useVlcForLive, bufferPreset) {
        // No Exo player exists while VLC plays the live stream or no URL is available, and
        // everything Exo-related below is skipped.
        if (useVlcForLive || activePlaybackUrl.isBlank()) {
            null
        } else {
            // The first build seeks to the request's start position; after a VOD reload it seeks
            // to the saved retry position. Live streams never seek, and 0 means play from the
            // start.
            buildStreamingPlayer(context, activePlaybackUrl, USER_AGENT, isLivePlayback, bufferPreset).also { player ->
                val seekMs = if (vodReloadNonce.value > 0) pendingVodRetrySeekMs.value else request.startPositionMs
                if (!isLivePlayback && seekMs > 0L) player.seekTo(seekMs)
            }
        }
    }
    // The effects below enter composition only while a player exists. When exoPlayer becomes null
    // they leave it, and their dispose handles run.
    if (exoPlayer != null) {
        // Keyed on the player instance, so each rebuilt player gets its own listeners bound to the
        // current URL, stream id and engine flags.
        DisposableEffect(exoPlayer) {
            // The listener receives the state holders themselves, so its writes are what the
            // loading card, overlay and recovery logic read.
            val listener = PlayerEventListener(
                isLivePlayback, useVlcForLive, exoPlayer, registerExoLiveIssueAndMaybeFallback, trySwitchLiveSource, context,
                playbackEnded, livePlaybackState, liveIsPlaying, liveBufferedMs, livePositionMs, exoReadySinceRealtimeMs,
                mobileRestoreCount, sourceDownSignalCount, defaultTrackPrefsApplied, vodPlaybackState, vodBufferedPercent,
                vodErrorRetryCount, vodPlaybackStartRealtimeMs, liveReloadNonce, liveRequestNonce, playbackDurationMs, isPlaying,
                vodFirstFrameRendered, currentStreamId, activePlaybackUrl, isTvDevice, triggerSourceDownFallback, liveRecoveryStep,
                engineAutoAllowed, vlcFallbackStreamIds, exoPreferredStreamIds, liveEngine, showOverlayControls, liveOverlayTick,
                playbackPositionMs, pendingVodRetrySeekMs, vodReloadNonce, completionProgressReported,
            )
            val analyticsListener = PlayerScreenAnalyticsListener(
                isLivePlayback, useVlcForLive, isTvDevice, engineAutoAllowed, currentStreamId, vlcFallbackStreamIds,
                exoPreferredStreamIds, activePlaybackUrl, liveEngine, exoReadySinceRealtimeMs, liveRecoveryStep, liveReloadNonce,
                liveRequestNonce, showOverlayControls, liveOverlayTick, context,
            )
            // Both listeners are added before the dispose handle is built, so the handle can
            // remove the same objects it was given.
            exoPlayer.addListener(listener)
            exoPlayer.addAnalyticsListener(analyticsListener)
            // The handle this returns runs when the player key changes or the screen leaves
            // composition.
            PlayerReleaseEffect(exoPlayer, listener, analyticsListener)
        }
        // Position, progress and the next-episode prompt follow the player.
        LaunchedEffect(exoPlayer) {
            var ticks = 0
            while (isActive) {
                // A tick every 500 ms. The tick counter makes the periodic progress report below
                // fire every 20 ticks, which is 10 s.
                delay(500)
                ticks += 1
                // Skipped while the seek bar is dragged, so the thumb is not pulled back to the
                // playing position.
                if (!draggingSeekBar.value) playbackPositionMs.value = exoPlayer.currentPosition.coerceAtLeast(0L)
                if (exoPlayer.duration > 0L) playbackDurationMs.value = exoPlayer.duration
                onPositionChanged(playbackPositionMs.value)
                // Reported once per player, and forced, so even a zero position or duration is
                // sent when playback ends.
                if (!isLivePlayback && playbackEnded.value && !completionProgressReported.value) {
                    completionProgressReported.value = true
                    emitVodProgress(isLivePlayback, exoPlayer, onVodProgress, playbackPositionMs, playbackDurationMs, playbackEnded, true)
                    // A finished movie (or a last episode) offers what to watch next.
                    if (onPlayNextEpisode == null && recommendations.isNotEmpty()) openRecommendationsSheet(showRecommendationsSheet)
                } else if (!isLivePlayback && ticks % 20 == 0) {
                    // The periodic report is not forced, so nothing is sent until both position
                    // and duration are above zero.
                    emitVodProgress(isLivePlayback, exoPlayer, onVodProgress, playbackPositionMs, playbackDurationMs, playbackEnded, false)
                }
                // For example, a 2,400,000 ms episode at 2,375,000 ms leaves 25,000 ms, within the
                // 30,000 ms window, so the prompt appears.
                val remaining = playbackDurationMs.value - playbackPositionMs.value
                // The prompt appears once, either when playback ends or when a known duration is
                // within 30 s of the end.
                if (onPlayNextEpisode != null && !nextEpisodePromptOffered &&
                    (playbackEnded.value || (playbackDurationMs.value > 0L && remaining <= 30_000L))
                ) {
                    nextEpisodePromptOffered = true
                    showNextEpisodePrompt.value = true
                }
            }
        }
    }
    // The last position is reported when the player is left.
    DisposableEffect(Unit) {
        onDispose {
            // With a null player, emitVodProgress reports the last stored position and duration.
            // Live playback returns early, and the report is not forced, so zero values are not
            // sent.
            emitVodProgress(isLivePlayback, null, onVodProgress, playbackPositionMs, playbackDurationMs, playbackEnded, false)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the player too, so the observer controls whichever Exo instance is current.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Progress is reported before the pause, while the player still gives its live
                    // position.
                    emitVodProgress(isLivePlayback, exoPlayer, onVodProgress, playbackPositionMs, playbackDurationMs, playbackEnded, false)
                    // With VLC there is no Exo player, and these calls do nothing.
                    exoPlayer?.pause()
                }
                Lifecycle.Event.ON_RESUME -> exoPlayer?.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned handle takes over removing this observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(isTvDevice) {
        // Only phones and tablets are locked to landscape. The handle returned next restores the
        // orientation on dispose.
        if (!isTvDevice) (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        OrientationRestoreEffect(isTvDevice, context)
    }
    // Overlay controls hide themselves after a while without interaction.
    LaunchedEffect(showOverlayControls.value, liveOverlayTick.value, overlayControlsInteractionTick.value) {
        // The timer is not armed while the controls have focus or the source-down notice is shown.
        if (showOverlayControls.value && !overlayControlsFocused.value && !showSourceDownNotice.value) {
            delay(6_000)
            // Checked again after the delay, because focus or an open sheet may have appeared
            // meanwhile, and these keep the controls up.
            if (!overlayControlsFocused.value && !showChannelsSheet.value && !showEpgSheet.value && !showRecommendationsSheet.value) {
                showOverlayControls.value = false
            }
        }
    }
    // Back closes the first open panel in this order: channels, guide, recommendations. Only when
    // none is open does it leave the player.
    BackHandler {
        when {
            showChannelsSheet.value -> closeChannelsSheet(showChannelsSheet)
            showEpgSheet.value -> hideEpgAndOverlay(showEpgSheet, showOverlayControls)
            showRecommendationsSheet.value -> closeRecommendationsSheet(showRecommendationsSheet)
            else -> onBack()
        }
    }

    // Holds the drag distance between gesture callbacks without causing recomposition.
    val verticalDrag = remember { Ref.FloatRef() }
    // Swipe navigation needs a live stream and at least one other channel.
    val canHandleLiveChannelNavigation = isLivePlayback && channels.size > 1
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("player_screen")
            .pointerInput(showOverlayControls) { detectTapGestures(onTap = { OverlayControlsToggle(revealOverlayControls, showOverlayControls)() }) }
            .pointerInput(canHandleLiveChannelNavigation, currentStreamId) {
                // The gesture is restarted when navigation becomes possible or the stream changes,
                // so callbacks never act on a stale stream id.
                detectVerticalDragGestures(
                    onDragStart = TvSeriesDragReset(verticalDrag),
                    onDragEnd = LiveChannelSwipeEnd(canHandleLiveChannelNavigation, verticalDrag) {
                        switchChannelByOffsetForTv(it, switchLiveChannelByOffset)
                    },
                    onVerticalDrag = DragAccumulator(canHandleLiveChannelNavigation, verticalDrag),
                )
            },
    ) {
        // The Exo view and the VLC surface exclude each other, because exoPlayer is null whenever
        // useVlcForLive is true. With neither, only the loading card is drawn.
        if (exoPlayer != null) {
            AndroidView(
                factory = PlayerViewFactory(false, resizeMode.intValue, exoPlayer),
                update = PlayerViewUpdater(exoPlayer, false, resizeMode.intValue),
                modifier = Modifier.fillMaxSize(),
            )
        } else if (useVlcForLive) {
            // The restart helper is rebuilt on each composition and shares its counters and
            // timestamps with the surface through the state holders.
            VlcLiveSurface(
                activePlaybackUrl, liveRequestNonce.value, currentStreamId, isTvDevice, mainHandler, registerSourceDownSignal,
                VlcQuietRestartAttempt(
                    15_000L, 3, currentStreamId, activePlaybackUrl, vlcLastRestartRealtimeMs, vlcQuickRestartCount,
                    vlcWatchdogLastRestartMs, liveReloadNonce, liveRequestNonce,
                ),
                trySwitchLiveSource, livePlaybackState, liveIsPlaying, liveLastBufferingPercent, vlcBufferPlateauSinceMs,
                liveLastProgressRealtimeMs, liveBufferedMs, liveRecoveryStep, vlcQuickRestartCount, vlcBufferDropCount,
                vlcStallRestartCount, vlcLastAudioProgressRealtimeMs, livePositionMs, liveSourceIndex, liveReloadNonce, liveRequestNonce,
            )
        }
        // Live state is written by both the Exo listener and the VLC event handler, so one card
        // serves both engines.
        val playerState = if (isLivePlayback) livePlaybackState else vodPlaybackState
        if (playerState.value != Player.STATE_READY && !playbackEnded.value && !showSourceDownNotice.value) {
            Box(Modifier.align(Alignment.Center).background(Color(0xCC0B1220), RoundedCornerShape(14.dp))) {
                // The buffered percent is shown only for VOD; live passes 0.
                PlayerLoadingContent(if (isLivePlayback) 0 else vodBufferedPercent.value, playerState)
            }
        }
        if (isLivePlayback) {
            // The label follows useVlcForLive, so it changes as soon as a fallback bumps the
            // state.
            Text(if (useVlcForLive) "VLC" else "Exo", color = Color(0x99FFFFFF), modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).testTag("engine_label"))
        }

        if (showOverlayControls.value) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xAA000000)).padding(12.dp)
                    .onFocusChanged { OverlayFocusChangeHandler(overlayControlsFocused, overlayControlsInteractionTick)(it.hasFocus) },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(request.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
                if (!isLivePlayback) {
                    // Clamped to at least 1 ms before the duration is known, so the division
                    // cannot be by zero. With 0 duration the slider simply sits at 0.
                    val effectiveDurationMs = playbackDurationMs.value.coerceAtLeast(1L)
                    // While dragging, the slider and time text follow the pending position rather
                    // than the player.
                    val shownMs = if (draggingSeekBar.value) pendingSeekPositionMs.value else playbackPositionMs.value
                    Slider(
                        value = (shownMs.toFloat() / effectiveDurationMs).coerceIn(0f, 1f),
                        onValueChange = SeekDragHandler(effectiveDurationMs, draggingSeekBar, pendingSeekPositionMs),
                        onValueChangeFinished = SeekCommitAction(exoPlayer, draggingSeekBar, pendingSeekPositionMs, playbackPositionMs),
                        modifier = Modifier.testTag("seek_bar"),
                    )
                    // Live streams show no seek bar or time, since their duration is not used
                    // here.
                    Text("${formatTime(shownMs)} / ${formatTime(playbackDurationMs.value)}", color = Color.White)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onBack) { BackTextButtonLabel(this) }
                    if (exoPlayer != null) {
                        // The play and pause button exists only with an Exo player; the VLC
                        // surface has none here.
                        TextButton(onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }) {
                            Text(if (isPlaying.value) "Pausa" else "Reanudar")
                        }
                    }
                    if (isLivePlayback) {
                        TextButton(onClick = PlayerScreenOpenChannelsAction(showChannelsSheet, showEpgSheet, liveOverlayTick)) { Text("Canales") }
                        TextButton(onClick = ShowEpgAndRefreshAction({
                            // The loaded list replaces the previous guide when it arrives. The
                            // call runs in the composition's scope and is cancelled if the screen
                            // leaves.
                            scope.launch { epgPrograms = loadEpg(currentStreamId) }
                        }, showEpgSheet, showChannelsSheet, liveOverlayTick)) { Text("Guía") }
                    }
                    TextButton(onClick = { toggleRecommendationsSheet(showRecommendationsSheet, showChannelsSheet, showEpgSheet) }) {
                        Text("Recomendaciones")
                    }
                    TextButton(onClick = ShowPlayerSettingsAction(showPlayerSettingsDialog)) { Text("Ajustes") }
                }
            }
        }

        if (showSourceDownNotice.value) {
            Column(
                Modifier.align(Alignment.Center).background(Color(0xEE1B2433), RoundedCornerShape(14.dp)).padding(16.dp).width(420.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PlayerScreenErrorMessage(isLivePlayback)()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlayerScreenRetryButton(isLivePlayback, recommendations, showSourceDownNotice, showChannelsSheet, showOverlayControls, liveOverlayTick)()
                    PlayerScreenOverlayButtons(
                        recommendations, showSourceDownNotice, showRecommendationsSheet, showChannelsSheet, showEpgSheet,
                        showOverlayControls, liveOverlayTick, isLivePlayback,
                    )()
                    // Closing the notice does not reset sourceDownSignalCount.
                    TextButton(onClick = { dismissSourceDownNotice(showSourceDownNotice) }) { CloseTextButtonLabel(this) }
                }
            }
        }

        if (showChannelsSheet.value && isLivePlayback) {
            // The query is trimmed and lowercased, and matching is a substring test on the
            // lowercased name. A query of "  Sport" matches "Sport 24", and a blank query shows
            // every channel.
            val filtered = channels.filter { channelQuery.value.isBlank() || channelQuery.value.trim().lowercase() in it.name.lowercase() }
            PlayerSheet("Canales", { closeChannelsSheet(showChannelsSheet) }, Modifier.align(Alignment.CenterEnd)) {
                SearchInput(channelQuery.value, "Buscar canal") { onChannelQueryChanged(it, channelQuery) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The current stream id is passed so the list can tell which channel is
                    // playing.
                    items(filtered.size, itemContent = channelPickerItem(filtered, currentStreamId) {
                        switchLiveChannelFromList(it, onSwitchLiveChannel, showChannelsSheet, showOverlayControls, liveOverlayTick)
                    })
                }
            }
        }
        if (showEpgSheet.value && isLivePlayback) {
            PlayerSheet("Guía", { hideEpgAndOverlay(showEpgSheet, showOverlayControls) }, Modifier.align(Alignment.CenterEnd)) {
                // The list after the empty message still renders, with zero items.
                if (epgPrograms.isEmpty()) EmptyState("Sin guía para este canal.")
                LazyColumn { items(epgPrograms.size, itemContent = epgSheetItem(epgPrograms, isTvDevice)) }
            }
        }
        if (showRecommendationsSheet.value) {
            PlayerSheet("Recomendaciones", { closeRecommendationsSheet(showRecommendationsSheet) }, Modifier.align(Alignment.CenterEnd)) {
                if (recommendations.isEmpty()) EmptyState("No hay recomendaciones.")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(recommendations.size) { index ->
                        RecommendationItem(recommendations, index) { item ->
                            if (exoPlayer != null) {
                                openRecommendationFromSheet(
                                    item.id, isLivePlayback, onOpenRecommendation, showRecommendationsSheet, exoPlayer, onVodProgress,
                                    playbackPositionMs, playbackDurationMs, playbackEnded,
                                )
                            } else {
                                closeRecommendationsSheet(showRecommendationsSheet)
                                onOpenRecommendation(item.id)
                            }
                        }
                    }
                }
            }
        }
        // Shown only while a next-episode callback exists, even if the flag is set.
        if (showNextEpisodePrompt.value && onPlayNextEpisode != null) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(16.dp).background(Color(0xEE1B2433), RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Siguiente episodio: ${request.nextEpisodeTitle.orEmpty()}", color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = PlayNextEpisodeAction(
                        onPlayNextEpisode, showNextEpisodePrompt, isLivePlayback, exoPlayer, onVodProgress,
                        playbackPositionMs, playbackDurationMs, playbackEnded,
                    )) { Text("Ver siguiente") }
                    TextButton(onClick = DismissNextEpisodePromptAction(showNextEpisodePrompt)) { AfterTextButtonLabel(this) }
                    TextButton(onClick = ShowRecommendationsAction(showNextEpisodePrompt, showRecommendationsSheet)) { SkipTextButtonLabel(this) }
                }
            }
        }
    }

    if (showPlayerSettingsDialog.value) {
        AlertDialog(
            onDismissRequest = { showPlayerSettingsDialog.value = false },
            title = { Text("Ajustes del reproductor") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Options are the enum's own names, so valueOf cannot fail here.
                    ChoiceRow("Formato en vivo", LiveStreamFormatPreference.entries.map { it.name }, formatPreference.name) {
                        formatPreference = LiveStreamFormatPreference.valueOf(it)
                        settings.liveStreamFormat = formatPreference
                        // The candidate list is rebuilt for the new format, so playback restarts
                        // from its first entry.
                        liveSourceIndex.value = 0
                    }
                    ChoiceRow("Búfer en vivo", listOf("1", "2", "3"), bufferPreset.toString()) {
                        // bufferPreset is a key of the Exo remember, so choosing a preset rebuilds
                        // the Exo player.
                        bufferPreset = it.toInt()
                        settings.liveBufferPreset = bufferPreset
                    }
                    ChoiceRow("Motor en vivo", LiveEngine.entries.map { it.name }, liveEngine.value.name) {
                        // Changing the engine re-evaluates useVlcForLive on the next composition,
                        // which can swap Exo and VLC right away.
                        liveEngine.value = LiveEngine.valueOf(it)
                        settings.liveEngine = it
                    }
                    // The chip label is found by reverse lookup of the current resize mode in
                    // RESIZE_MODES.
                    ChoiceRow("Imagen", RESIZE_MODES.keys.toList(), RESIZE_MODES.entries.first { it.value == resizeMode.intValue }.key) {
                        resizeMode.intValue = RESIZE_MODES.getValue(it)
                        settings.resizeMode = resizeMode.intValue
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showPlayerSettingsDialog.value = false }) { CloseTextButtonLabel(this) } },
        )
    }
}

/**
 * linkedMapOf keeps insertion order, which is the chip order in the dialog.
 */
private val RESIZE_MODES = linkedMapOf(
    "Ajustar" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
    "Rellenar" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
    "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
)

@Composable
internal fun ChoiceRow(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
            }
        }
    }
}

@Composable
private fun PlayerSheet(title: String, onClose: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxHeight().width(360.dp).background(Color(0xEE0B1220)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { CloseIcon() }
        }
        content()
    }
}

private fun formatTime(ms: Long): String {
    // Negative input clamps to 0 and gives "0:00".
    val total = (ms / 1000).coerceAtLeast(0)
    // Hours appear only from 3600 s. For example, 3,725,000 ms is 3725 s, which gives "1:02:05",
    // and 65,000 ms gives "1:05".
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60) else "%d:%02d".format(total / 60, total % 60)
}

/** The live channel through LibVLC: its view, its events on the main handler and its release. */
@Composable
private fun VlcLiveSurface(
    activePlaybackUrl: String,
    requestNonce: Int,
    currentStreamId: String,
    isTvDevice: Boolean,
    mainHandler: Handler,
    registerSourceDownSignal: (String, Int) -> Unit,
    attemptQuietVlcRestart: (String) -> Boolean,
    trySwitchLiveSource: () -> Boolean,
    livePlaybackState: MutableState<Int>,
    liveIsPlaying: MutableState<Boolean>,
    liveLastBufferingPercent: MutableState<Float>,
    vlcBufferPlateauSinceMs: MutableState<Long>,
    liveLastProgressRealtimeMs: MutableState<Long>,
    liveBufferedMs: MutableState<Long>,
    liveRecoveryStep: MutableState<Int>,
    vlcQuickRestartCount: MutableState<Int>,
    vlcBufferDropCount: MutableState<Int>,
    vlcStallRestartCount: MutableState<Int>,
    vlcLastAudioProgressRealtimeMs: MutableState<Long>,
    livePositionMs: MutableState<Long>,
    liveSourceIndex: MutableState<Int>,
    liveReloadNonce: MutableState<Int>,
    liveRequestNonce: MutableState<Int>,
) {
    val context = LocalContext.current
    // Created once per surface. A failure to construct it is caught, and the message below is
    // shown in place of playback.
    val vlcLib = remember { runCatching { LibVLC(context, arrayListOf("--network-caching=1500", "--http-reconnect")) }.getOrNull() }
    // The early return comes before any MediaPlayer, effect or view exists.
    if (vlcLib == null) {
        Text("VLC no está disponible en este dispositivo.", color = Color.White)
        return
    }
    // A new MediaPlayer for each URL or request nonce, so a source switch or nonce bump gets a
    // fresh player.
    val player = remember(activePlaybackUrl, requestNonce) { MediaPlayer(vlcLib) }
    DisposableEffect(player) {
        // Marked as buffering before play, so the loading card shows until VLC reports progress.
        livePlaybackState.value = Player.STATE_BUFFERING
        player.setEventListener { event ->
            mainHandler.post(
                VlcEventHandler(
                    event, player, currentStreamId, isTvDevice, isAmlogicDevice(), mainHandler, registerSourceDownSignal,
                    activePlaybackUrl, attemptQuietVlcRestart, trySwitchLiveSource, context, livePlaybackState, liveIsPlaying,
                    liveLastBufferingPercent, vlcBufferPlateauSinceMs, liveLastProgressRealtimeMs, liveBufferedMs, liveRecoveryStep,
                    vlcQuickRestartCount, vlcBufferDropCount, vlcStallRestartCount, vlcLastAudioProgressRealtimeMs, livePositionMs,
                    liveSourceIndex, liveReloadNonce, liveRequestNonce,
                ),
            )
        }
        // Once assigned, the player holds the media, so the local reference is released right
        // after.
        val media = Media(vlcLib, Uri.parse(activePlaybackUrl))
        player.media = media
        media.release()
        player.play()
        // Starts the progress clock at play time, so stall timing counts from this start and not
        // from an earlier player.
        liveLastProgressRealtimeMs.value = SystemClock.elapsedRealtime()
        // The returned handle disposes this player when the key changes or the surface leaves.
        VlcPlayerDisposable(mainHandler, player, this, null)
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so the LibVLC instance is released once, when the surface leaves
        // composition.
        onDispose { vlcLib.release() }
    }
    AndroidView(
        factory = VlcViewFactory,
        update = { layout ->
            val attachment = layout.tag as VlcSurfaceAttachmentState
            if (attachment.player !== player || attachment.lastReattachToken != requestNonce) {
                // The previous player is detached first, so two players are never attached to one
                // layout.
                runCatching { attachment.player?.detachViews() }
                runCatching { player.attachViews(layout, null, false, false) }
                attachment.player = player
                attachment.lastReattachToken = requestNonce
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
    // A separate handle detaches this player's views when it is replaced or the surface leaves.
    DisposableEffect(player) { VlcPlayerDetach(player, this) }
}
