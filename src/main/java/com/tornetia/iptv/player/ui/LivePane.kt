/*
 * Draws the live TV section: category and search filters, a rail of recent channels, a muted
 * preview of the focused channel and the channel list. Channels and categories from blocked
 * categories are filtered out here too, both from the list and from the choice of preview. The
 * preview owns its own ExoPlayer, remembered per channel, source index and reload nonce, so
 * changing either of the last two builds a new player and the old one is released.
 * switchToNextSource and the player listener share the same state holders, and failures counted by
 * registerMiniFailure turn the preview off at MINI_PREVIEW_MAX_FAILURES.
 */
package com.tornetia.iptv.player.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.tornetia.iptv.player.data.AppSettings
import com.tornetia.iptv.player.data.Category
import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.logging.AppLog

/** After this many failures the home preview stops trying. */
private const val MINI_PREVIEW_MAX_FAILURES = 6

/** Moves the preview to the candidate after the active one (wrapping) and asks for a fresh load. */
internal fun switchToNextSource(
    candidates: List<String>,
    activeUrlRaw: String?,
    behindCount: MutableState<Int>,
    recoveryStep: MutableState<Int>,
    reloadNonce: MutableState<Int>,
    sourceIndex: MutableState<Int>,
) {
    // The new source starts with no behind-live recoveries counted, and recoveryStep counts the
    // switches made.
    behindCount.value = 0
    recoveryStep.value += 1
    // With one candidate the index stays put, and only the nonce bump below reloads the same URL.
    if (candidates.size > 1) {
        // Finds the active URL and falls back to the stored index when it is not in the list. For
        // example, with [a, b, c] and c active: index 2, then (2 + 1) % 3 = 0, so a.
        val current = candidates.indexOf(activeUrlRaw).takeIf { it >= 0 } ?: sourceIndex.value
        sourceIndex.value = (current + 1) % candidates.size
    }
    // The nonce is a remember key of the preview's player and is appended to its URL, so a new
    // player is built even when the index is unchanged.
    reloadNonce.value += 1
}

internal fun isMiniBehindLiveWindow(error: PlaybackException): Boolean = error.isBehindLiveWindow()

@Composable
fun LivePane(
    categories: List<Category>,
    selectedCategoryId: String,
    channels: List<LiveChannel>,
    currentChannels: List<LiveChannel>,
    blockedCategoryIds: Set<String>,
    query: String,
    continueWatchingChannels: List<LiveChannel>,
    profile: DeviceProfile,
    onSelectCategory: (String) -> Unit,
    onQueryChange: (String) -> Unit,
    onPlay: (LiveChannel) -> Unit,
) {
    // The controller filters channels only by category and query, so parental blocks are applied
    // here to both the strip and the list.
    val allowedCategories = categories.filter { it.id !in blockedCategoryIds }
    val shown = channels.filter { it.categoryId !in blockedCategoryIds }
    // Set by each list row when it gains focus; it stays empty until then, so the preview falls
    // back to the first channel.
    var focusedId by remember { mutableStateOf("") }
    // Chooses the focused channel in the shown list, then the same id in currentChannels unless it
    // is blocked, then the first shown channel; it is null only when nothing matches and the list
    // is empty.
    val previewChannel = shown.firstOrNull { it.streamId == focusedId }
        ?: currentChannels.firstOrNull { it.streamId == focusedId && it.categoryId !in blockedCategoryIds }
        ?: shown.firstOrNull()
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            if (profile.isPhone) {
                MobileFilterBar(allowedCategories, selectedCategoryId, onSelectCategory, "En vivo", query, "Buscar canal", onQueryChange)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    CategoryStrip(allowedCategories, selectedCategoryId, onSelectCategory)
                    SearchInput(query = query, label = "Buscar canal", onQueryChange = onQueryChange)
                }
            }
        }
        if (continueWatchingChannels.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Seguir viendo", style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("live_continue_watching")) {
                        // Rows in this rail are never marked as selected and do not change the
                        // focused channel.
                        items(continueWatchingChannels, key = { it.streamId }) { channel ->
                            Box(Modifier.width(220.dp)) { ChannelRow(channel, false) { onPlay(channel) } }
                        }
                    }
                }
            }
        }
        if (previewChannel != null) {
            // The fixed key keeps the preview item's identity while the list around it changes.
            item(key = "preview") { HomeLiveMiniPreview(previewChannel, profile, onPlay) }
        }
        if (shown.isEmpty()) {
            // The message names the trimmed query when one is set.
            item { EmptyState(if (query.isBlank()) "No hay canales en esta categoría." else "No hay canales para \"${query.trim()}\".") }
        }
        // The "ch_" prefix keeps channel keys apart from the "preview" key in the same list.
        items(shown, key = { "ch_" + it.streamId }) { channel ->
            Box(Modifier.onFocusChanged { if (it.hasFocus) focusedId = channel.streamId }) {
                // Highlights the row whose channel is currently previewed.
                ChannelRow(channel, channel.streamId == previewChannel?.streamId) { onPlay(channel) }
            }
        }
    }
}

/** The preview of one channel with its own player and recovery. */
@Composable
private fun HomeLiveMiniPreview(channel: LiveChannel, profile: DeviceProfile, onOpenChannel: (LiveChannel) -> Unit) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    // Ordered from the stream format setting and the device type, and recomputed only when the
    // channel changes.
    val candidates = remember(channel) {
        prioritizeLivePlaybackCandidates(channel.candidates, settings.liveStreamFormat, profile.isTv, isAmlogicDevice())
    }
    // Every piece of recovery state is keyed on the channel, so switching channels resets the
    // source, the counters and the disabled flag.
    val sourceIndex = remember(channel) { mutableStateOf(0) }
    val behindLiveRecoveryCount = remember(channel) { mutableStateOf(0) }
    val recoveryStep = remember(channel) { mutableStateOf(0) }
    val reloadNonce = remember(channel) { mutableStateOf(0) }
    val miniPreviewDisabled = remember(channel) { mutableStateOf(false) }
    var failures by remember(channel) { mutableIntStateOf(0) }
    // Counts failures for this channel: the fifth leaves the preview running, the sixth disables
    // it and logs the reason.
    val registerMiniFailure: (String) -> Unit = { reason ->
        failures += 1
        if (failures >= MINI_PREVIEW_MAX_FAILURES) {
            AppLog.w(PLAYBACK_LOG_TAG, "mini preview disabled reason=$reason")
            miniPreviewDisabled.value = true
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF0B1220), RoundedCornerShape(14.dp)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 320×180 dp on large TV layouts, otherwise 220×124 dp.
        Box(Modifier.width(if (profile.largeTvLayout) 320.dp else 220.dp).height(if (profile.largeTvLayout) 180.dp else 124.dp)) {
            // getOrNull makes an empty candidate list or an out-of-range index show the
            // placeholder.
            val rawUrl = candidates.getOrNull(sourceIndex.value)
            if (!miniPreviewDisabled.value && rawUrl != null) {
                val url = appendReconnectNonce(rawUrl, reloadNonce.value)
                // Rebuilt whenever the channel, the source index or the nonce changes;
                // DisposableEffect(player) then releases the previous one.
                val player = remember(channel, sourceIndex.value, reloadNonce.value) {
                    buildStreamingPlayer(context, url, null, isLiveSource = true, liveBufferSizeLimit = settings.liveBufferPreset)
                }
                DisposableEffect(player) {
                    val listener = HomeLiveMiniPlayerListener(
                        url, sourceIndex, candidates, rawUrl, behindLiveRecoveryCount, recoveryStep, reloadNonce,
                        registerMiniFailure, player, miniPreviewDisabled,
                    )
                    // The preview is muted.
                    player.volume = 0f
                    player.addListener(listener)
                    // The listener is removed before release, so the player sends no callbacks
                    // while it is released.
                    onDispose {
                        player.removeListener(listener)
                        player.release()
                    }
                }
                MiniPreviewSurface(player)
            } else {
                Text("Vista previa no disponible", color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            Box(Modifier.align(Alignment.TopStart).padding(6.dp).background(Color(0xCCB3261E), RoundedCornerShape(6.dp))) {
                // LiveBadgeContent returns a composable lambda, which is invoked here.
                LiveBadgeContent(profile.largeTvLayout, "EN VIVO")()
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(channel.name, style = MaterialTheme.typography.titleMedium, color = Color.White)
            // Remembered on channel and callback, so the button gets the same onClick across
            // recompositions.
            Button(onClick = remember(channel, onOpenChannel) { OpenPreviewChannelAction(channel, onOpenChannel) }) { Text("Ver canal") }
        }
    }
}

@Composable
private fun MiniPreviewSurface(player: ExoPlayer) {
    AndroidView(
        factory = PlayerViewFactory(true, AspectRatioFrameLayout.RESIZE_MODE_FIT, player),
        update = PlayerViewUpdater(player, true, AspectRatioFrameLayout.RESIZE_MODE_FIT),
        modifier = Modifier.fillMaxSize(),
    )
}

/** Amlogic TV boxes, by their hardware name. */
internal fun isAmlogicDevice(): Boolean {
    // HARDWARE and BOARD are joined with a space, so " aml" also catches a BOARD value that starts
    // with "aml".
    val hw = (Build.HARDWARE + " " + Build.BOARD).lowercase()
    return "amlogic" in hw || hw.startsWith("aml") || " aml" in hw
}
