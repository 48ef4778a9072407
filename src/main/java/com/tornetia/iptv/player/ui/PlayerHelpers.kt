package com.tornetia.iptv.player.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.BehindLiveWindowException
import com.tornetia.iptv.player.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.videolan.libvlc.MediaPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Log tag of the playback code. */
internal const val PLAYBACK_LOG_TAG = "AlterTV-Playback"

/** The engine that plays live channels: AUTO (Exo, VLC after a fallback), EXO or VLC. */
enum class LiveEngine { AUTO, EXO, VLC }

/** Reports a movie's or episode's position and duration; live playback reports nothing. */
fun emitVodProgress(
    isLivePlayback: Boolean,
    exoPlayer: ExoPlayer?,
    onVodProgress: (Long, Long, Boolean) -> Unit,
    playbackPositionMs: MutableState<Long>,
    playbackDurationMs: MutableState<Long>,
    playbackEnded: MutableState<Boolean>,
    force: Boolean,
) {
    if (isLivePlayback) return
    val position = exoPlayer?.currentPosition?.coerceAtLeast(0L) ?: playbackPositionMs.value
    val duration = exoPlayer?.duration?.takeIf { it > 0L } ?: playbackDurationMs.value
    playbackPositionMs.value = position
    if (duration > 0L) playbackDurationMs.value = duration
    // Without a force, nothing is sent before the position and the duration are known.
    if (!force && (position <= 0L || duration <= 0L)) return
    onVodProgress(position, duration, playbackEnded.value)
}

/** Network failures, time-outs and server-side (5xx) answers are worth a reload; the rest are not. */
fun isRecoverableVodSourceError(error: PlaybackException): Boolean {
    var cause: Throwable? = error.cause
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode >= 500
        cause = cause.cause
    }
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> true
        else -> false
    }
}

fun PlaybackException.isBehindLiveWindow(): Boolean {
    if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return true
    var cause: Throwable? = cause
    while (cause != null) {
        if (cause is BehindLiveWindowException) return true
        cause = cause.cause
    }
    return false
}

/** True when the error or one of its causes is the audio sink's unexpected timestamp discontinuity. */
fun isExoAudioSinkTimestampDiscontinuity(error: Throwable?): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is AudioSink.UnexpectedDiscontinuityException) return true
        cause = cause.cause
    }
    return false
}

/** Prefers Spanish audio and turns subtitles off. */
fun applyDefaultAudioSpanishAndDisableSubtitles(player: ExoPlayer) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setPreferredAudioLanguage("es")
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}

/**
 * Moves the current live channel to VLC when the engine is automatic and the channel is not one
 * that needs Exo; returns whether it did.
 */
fun fallbackCurrentLiveToVlc(
    engineAutoAllowed: Boolean,
    isLivePlayback: Boolean,
    useVlcForLive: Boolean,
    currentStreamId: String?,
    vlcFallbackStreamIds: SnapshotStateList<String>,
    exoPreferredStreamIds: SnapshotStateList<String>,
    activePlaybackUrl: String?,
    liveEngine: MutableState<LiveEngine>,
    exoReadySinceRealtimeMs: MutableState<Long>,
    liveRecoveryStep: MutableState<Int>,
    liveReloadNonce: MutableState<Int>,
    liveRequestNonce: MutableState<Int>,
    showOverlayControls: MutableState<Boolean>,
    liveOverlayTick: MutableState<Int>,
    context: Context,
    source: String,
    statusMessage: String,
): Boolean {
    if (!engineAutoAllowed || !isLivePlayback || useVlcForLive || currentStreamId.isNullOrBlank()) return false
    if (liveEngine.value != LiveEngine.AUTO || currentStreamId in exoPreferredStreamIds) return false
    AppLog.w(PLAYBACK_LOG_TAG, "fallback to vlc streamId=$currentStreamId source=$source url=$activePlaybackUrl")
    if (currentStreamId !in vlcFallbackStreamIds) vlcFallbackStreamIds.add(currentStreamId)
    exoReadySinceRealtimeMs.value = 0L
    liveRecoveryStep.value = 0
    liveReloadNonce.value += 1
    liveRequestNonce.value += 1
    showOverlayControls.value = true
    liveOverlayTick.value += 1
    Toast.makeText(context, statusMessage, Toast.LENGTH_SHORT).show()
    return true
}

/** Reads an HLS playlist (following the first variant of a master) and says whether its segments are short (2.5 s or less). */
suspend fun detectShortSegmentHlsProfile(url: String, userAgent: String): Boolean = withContext(Dispatchers.IO) {
    if (".m3u8" !in url.lowercase(Locale.US)) return@withContext false
    runCatching {
        var playlistUrl = url
        repeat(2) {
            val lines = fetchText(playlistUrl, userAgent).lines().map { it.trim() }
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            if (variant >= 0) {
                val next = lines.drop(variant + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: return@runCatching false
                playlistUrl = URL(URL(playlistUrl), next).toString()
            } else {
                val target = lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }
                    ?.substringAfter(':')?.trim()?.toDoubleOrNull()
                val durations = lines.filter { it.startsWith("#EXTINF:") }
                    .mapNotNull { it.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() }
                val average = if (durations.isEmpty()) null else durations.average()
                return@runCatching (average ?: target ?: return@runCatching false) <= 2.5
            }
        }
        false
    }.getOrDefault(false)
}

private fun fetchText(url: String, userAgent: String): String {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 5_000
        setRequestProperty("User-Agent", userAgent)
    }
    try {
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/** Selects a Spanish audio track when VLC lists one; true when it changed the track. */
fun preferSpanishAudioTrack(player: MediaPlayer): Boolean {
    val tracks = runCatching { player.audioTracks }.getOrNull() ?: return false
    val spanish = tracks.firstOrNull { track ->
        val name = track.name.orEmpty().lowercase(Locale.ROOT)
        track.id >= 0 && listOf("spa", "español", "espanol", "spanish", "castellano", "latino").any { it in name } ||
            Regex("""(^|[^a-z])es([^a-z]|$)""").containsMatchIn(name) && track.id >= 0
    } ?: return false
    if (player.audioTrack == spanish.id) return false
    return player.setAudioTrack(spanish.id)
}
