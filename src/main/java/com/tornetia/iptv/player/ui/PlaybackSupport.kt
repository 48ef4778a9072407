/*
 * Builds and starts a Media3 ExoPlayer for one stream URL. Timeouts, buffer sizes, audio sink,
 * retry delays and live-edge behaviour are tuned by two flags: whether the source is live and
 * whether the device looks like a TV. buildStreamingPlayer is the entry point. It resolves the
 * device class once and creates an HTTP data source that sends Origin/Referer headers taken from
 * the URL. It then picks load-control values, guesses a MIME type from URL substrings and passes
 * the media item to an HLS, DASH or progressive source before preparing. The other internal
 * helpers support reconnect flows: swapping .m3u8/.ts extensions, ordering candidate URLs by
 * format preference, and appending a query nonce only to URLs that don't look signed. No state is
 * kept between calls, and each call returns a new player that the caller owns.
 */
package com.tornetia.iptv.player.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.tornetia.iptv.player.data.LiveStreamFormatPreference
import java.util.Locale

/**
 * Bytes in a mebibyte, so 32 * MB is 33,554,432 bytes of target buffer.
 */
private const val MB = 1024 * 1024

internal fun buildStreamingPlayer(
    context: Context,
    url: String,
    userAgent: String?,
    isLiveSource: Boolean = false,
    liveBufferSizeLimit: Int = 2
): ExoPlayer {
    // Trimming first makes a whitespace-only agent such as "  " become "", which takeUnless turns
    // into null, so the default agent is used.
    val resolvedUserAgent = userAgent?.trim().takeUnless { it.isNullOrBlank() } ?: "AlterTV-Android"
    // Computed once so that buffers, retry policy, audio setup and live configuration all agree on
    // the device class.
    val isTvDevice = isTelevisionLikeDevice(context)
    
    // Live reads time out 5 s sooner than on-demand reads; the connect timeout is the same for
    // both.
    val readTimeoutMs = if (isLiveSource) 45_000 else 50_000
    val connectTimeoutMs = 25_000
    
    val upstreamFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(connectTimeoutMs)
        .setReadTimeoutMs(readTimeoutMs)
        .setUserAgent(resolvedUserAgent)
        .setDefaultRequestProperties(defaultPlaybackHeaders(url))
    // Wrapping the HTTP factory lets file, content and asset URIs play as well, while http(s)
    // requests still carry the timeouts, agent and headers set above.
    val upstreamDataSourceFactory = DefaultDataSource.Factory(context, upstreamFactory)

    val loadErrorPolicy = buildLoadErrorPolicy(
        isLiveSource = isLiveSource,
        isTvDevice = isTvDevice
    )

    // These are declared without values, so Kotlin's definite-assignment check forces every branch
    // below to set all five; a new branch that misses one will not compile.
    val minBufferMs: Int
    val maxBufferMs: Int
    val bufferForPlaybackMs: Int
    val bufferForPlaybackAfterRebufferMs: Int
    val targetBufferBytes: Int

    if (isLiveSource) {
        // Clamps any stored preset into 1..3, so 0 becomes 1 and 7 becomes 3, which lands in the
        // else branches.
        val bufferPreset = liveBufferSizeLimit.coerceIn(1, 3)

        if (isTvDevice) {
            // TV DEVICE TUNING
            when (bufferPreset) {
                1 -> {
                    minBufferMs = 18_000
                    maxBufferMs = 70_000
                    bufferForPlaybackMs = 2_000
                    bufferForPlaybackAfterRebufferMs = 6_000
                    targetBufferBytes = 18 * MB
                }
                2 -> {
                    minBufferMs = 28_000
                    maxBufferMs = 120_000
                    bufferForPlaybackMs = 3_000
                    bufferForPlaybackAfterRebufferMs = 8_500
                    targetBufferBytes = 32 * MB
                }
                else -> {
                    minBufferMs = 40_000
                    maxBufferMs = 160_000
                    bufferForPlaybackMs = 3_500
                    bufferForPlaybackAfterRebufferMs = 10_000
                    targetBufferBytes = 48 * MB
                }
            }
        } else {
            // PHONE DEVICE TUNING
            when (bufferPreset) {
                1 -> {
                    minBufferMs = 10_000
                    maxBufferMs = 35_000
                    bufferForPlaybackMs = 1_000
                    bufferForPlaybackAfterRebufferMs = 3_000
                    targetBufferBytes = 10 * MB
                }
                2 -> {
                    minBufferMs = 16_000
                    maxBufferMs = 55_000
                    bufferForPlaybackMs = 1_800
                    bufferForPlaybackAfterRebufferMs = 4_500
                    targetBufferBytes = 16 * MB
                }
                else -> {
                    minBufferMs = 24_000
                    maxBufferMs = 80_000
                    bufferForPlaybackMs = 2_500
                    bufferForPlaybackAfterRebufferMs = 6_500
                    targetBufferBytes = 24 * MB
                }
            }
        }
    } else {
        if (isTvDevice) {
            minBufferMs = 18_000
            maxBufferMs = 110_000
            bufferForPlaybackMs = 1_500
            bufferForPlaybackAfterRebufferMs = 3_500
            targetBufferBytes = 36 * MB
        } else {
            minBufferMs = 10_000
            maxBufferMs = 60_000
            bufferForPlaybackMs = 1_000
            bufferForPlaybackAfterRebufferMs = 2_500
            targetBufferBytes = 24 * MB
        }
    }

    // DefaultLoadControl rejects values where the playback thresholds exceed minBufferMs or min
    // exceeds max, and every preset here respects that order. With the TV preset 2, playback
    // starts at 3 s buffered, resumes after a stall at 8.5 s, and loading continues up to 120 s or
    // 32 MB.
    val loadControlBuilder = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs
        )
    loadControlBuilder.setTargetBufferBytes(targetBufferBytes)
    // With no back buffer, media already played is dropped, so seeking backwards has to fetch it
    // again.
    loadControlBuilder.setBackBuffer(0, false)

    // Only on-demand playback on phones keeps loading until minBufferMs is reached even after the
    // byte target is hit; elsewhere the byte target can stop loading sooner.
    if (!isLiveSource && !isTvDevice) {
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true)
    }

    val loadControl = loadControlBuilder.build()

    // The audio sink override ignores the flags passed in and always turns off float output and
    // AudioTrack playback params. The builder chain also enables decoder fallback and turns off
    // asynchronous MediaCodec queueing for every configuration.
    val renderersFactory = object : DefaultRenderersFactory(context) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink {
            val builder = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false)

            // On-demand phone playback gets a larger PCM AudioTrack buffer, sized at six times the
            // minimum and kept between 0.5 s and 1.5 s.
            if (!isLiveSource && !isTvDevice) {
                val audioBufferProvider = DefaultAudioTrackBufferSizeProvider.Builder()
                    .setPcmBufferMultiplicationFactor(6)
                    .setMinPcmBufferDurationUs(500_000)
                    .setMaxPcmBufferDurationUs(1_500_000)
                    .build()

                builder.setAudioTrackBufferSizeProvider(audioBufferProvider)
            }

            return builder.build()
        }
    }
        .setEnableDecoderFallback(true)
        .forceDisableMediaCodecAsynchronousQueueing()

    val playerBuilder = ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)

    // Only on-demand phone playback sets media attributes with audio focus handling enabled; the
    // other configurations leave focus unmanaged.
    if (!isLiveSource && !isTvDevice) {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        playerBuilder.setAudioAttributes(audioAttributes, true)
    }

    val player = playerBuilder.build()
    // The guessed MIME type decides below whether an HLS, DASH or progressive source is built.
    val mediaItem = buildStreamMediaItem(url, isLiveSource, isTvDevice)
    player.setMediaSource(
        buildStreamingMediaSource(mediaItem, upstreamDataSourceFactory, loadErrorPolicy)
    )
    // Setting playWhenReady before prepare makes playback start as soon as enough is buffered,
    // with no further call needed.
    player.playWhenReady = true
    player.prepare()
    return player
}

/**
 * Swaps the extension only where it is followed by "?" or the end of the string, and .m3u8 is
 * checked first. For example, "/live/1.m3u8?a=1" becomes "/live/1.ts?a=1". If ".ts" appears only
 * mid-path, the regex changes nothing, the result equals the input, and null is returned.
 */
internal fun buildAlternateLivePlaybackUrl(url: String): String? {
    val lower = url.lowercase(Locale.US)

    val alternate = when {
        ".m3u8" in lower -> url.replace(Regex("""\.m3u8(?=(\?|$))""", RegexOption.IGNORE_CASE), ".ts")
        ".ts" in lower -> url.replace(Regex("""\.ts(?=(\?|$))""", RegexOption.IGNORE_CASE), ".m3u8")
        else -> null
    } ?: return null

    return alternate.takeIf { it != url }
}

internal fun prioritizeLivePlaybackCandidates(
    candidates: List<String>,
    streamFormatPreference: LiveStreamFormatPreference,
    isTvDevice: Boolean,
    isAmlogicDevice: Boolean
): List<String> {
    // Trims each candidate, drops blank ones and removes case-insensitive duplicates, keeping the
    // first spelling seen.
    val normalized = candidates
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.US) }

    if (normalized.isEmpty()) {
        return emptyList()
    }

    // On Amlogic TV devices, AUTO is treated as a TS preference.
    val effectivePreference = if (
        streamFormatPreference == LiveStreamFormatPreference.AUTO &&
        isTvDevice &&
        isAmlogicDevice
    ) {
        LiveStreamFormatPreference.TS
    } else {
        streamFormatPreference
    }

    if (effectivePreference == LiveStreamFormatPreference.AUTO) {
        return normalized
    }

    fun rank(url: String): Int {
        val lower = url.lowercase(Locale.US)
        // "/play/" counts as HLS, matching how buildStreamMediaItem treats live "/play/" URLs.
        val hasM3u8 = ".m3u8" in lower || "/play/" in lower
        val hasTs = ".ts" in lower

        return when (effectivePreference) {
            LiveStreamFormatPreference.M3U8 -> when {
                hasM3u8 -> 0
                hasTs -> 1
                else -> 2
            }
            LiveStreamFormatPreference.TS -> when {
                hasTs -> 0
                hasM3u8 -> 1
                else -> 2
            }
            // AUTO has already returned above; this branch only keeps the when exhaustive.
            LiveStreamFormatPreference.AUTO -> 0
        }
    }

    // The sort is by rank and then by original position, so ties keep their input order. With a TS
    // preference, [a.m3u8, b.ts, c] becomes [b.ts, a.m3u8, c].
    return normalized
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<String>> { rank(it.value) }
                .thenBy { it.index }
        )
        .map { it.value }
}

private fun buildStreamMediaItem(
    url: String,
    isLiveSource: Boolean,
    isTvDevice: Boolean
): MediaItem {
    val lower = url.lowercase(Locale.US)
    // This is a plain substring test where the first match wins, so "x.m3u8?f=.mp4" is treated as
    // HLS. An unmatched URL gets no MIME type and goes to the progressive source.
    val mimeType = when {
        ".m3u8" in lower -> MimeTypes.APPLICATION_M3U8
        ".mpd" in lower -> MimeTypes.APPLICATION_MPD
        ".mp4" in lower -> MimeTypes.VIDEO_MP4
        ".mkv" in lower -> MimeTypes.VIDEO_MATROSKA
        ".webm" in lower -> MimeTypes.VIDEO_WEBM
        ".avi" in lower -> MimeTypes.VIDEO_AVI
        ".mov" in lower -> "video/quicktime"
        isLiveSource && "/play/" in lower -> MimeTypes.APPLICATION_M3U8
        else -> null
    }

    val mediaItemBuilder = MediaItem.Builder().setUri(url)
    
    if (mimeType != null) {
        mediaItemBuilder.setMimeType(mimeType)
    }
    
    // Only live HLS gets a live configuration. The target distance behind the live edge is 35 s on
    // TV and 12 s on phones. Playback speed may drift within ±2% on TV and ±3% on phones to hold
    // that distance.
    if (isLiveSource && mimeType == MimeTypes.APPLICATION_M3U8) {
        val maxOffsetMs = if (isTvDevice) {
            35_000L
        } else {
            12_000L
        }
        
        val minSpeed = if (isTvDevice) 0.98f else 0.97f
        val maxSpeed = if (isTvDevice) 1.02f else 1.03f

        mediaItemBuilder.setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(maxOffsetMs)
                .setMinPlaybackSpeed(minSpeed)
                .setMaxPlaybackSpeed(maxSpeed)
                .build()
        )
    }

    return mediaItemBuilder.build()
}

/**
 * A missing MIME type becomes "" through orEmpty, so it falls through to the progressive source.
 */
private fun buildStreamingMediaSource(
    mediaItem: MediaItem,
    upstreamDataSourceFactory: DataSource.Factory,
    loadErrorPolicy: LoadErrorHandlingPolicy
): MediaSource = when (mediaItem.localConfiguration?.mimeType.orEmpty()) {
    MimeTypes.APPLICATION_M3U8 -> {
        // With chunkless preparation off, HLS preparation loads media segments to find the tracks
        // rather than trusting only the playlist.
        HlsMediaSource.Factory(upstreamDataSourceFactory)
            .setAllowChunklessPreparation(false)
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
            .createMediaSource(mediaItem)
    }
    MimeTypes.APPLICATION_MPD -> {
        DashMediaSource.Factory(upstreamDataSourceFactory)
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
            .createMediaSource(mediaItem)
    }
    else -> {
        ProgressiveMediaSource.Factory(upstreamDataSourceFactory)
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
            .createMediaSource(mediaItem)
    }
}

private fun buildLoadErrorPolicy(
    isLiveSource: Boolean,
    isTvDevice: Boolean
): LoadErrorHandlingPolicy {
    // Sets the minimum retry count passed to the default policy: 7 or 8 for on-demand and 8 or 10
    // for live, with TV getting the higher value in each case.
    val minLoadableRetryCount = if (!isLiveSource) {
        if (isTvDevice) 8 else 7
    } else {
        if (isTvDevice) 10 else 8
    }

    return object : DefaultLoadErrorHandlingPolicy(minLoadableRetryCount) {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // The delay grows linearly with errorCount, which is treated as at least 1, and is
            // then capped. A live 503 on the third error waits 400 × 3 = 1,200 ms. An on-demand
            // 404 on the seventh error would be 10,500 ms and is capped at 8,000 ms.
            val retryCount = loadErrorInfo.errorCount.coerceAtLeast(1)
            val error = loadErrorInfo.exception

            val baseDelayMs: Long = if (!isLiveSource) {
                when (error) {
                    is HttpDataSource.InvalidResponseCodeException -> when (error.responseCode) {
                        404, 410 -> 1_500L
                        429 -> 700L
                        500, 502, 503, 504 -> 900L
                        else -> 1_000L
                    }
                    is HttpDataSource.HttpDataSourceException -> 900L
                    is ParserException -> 1_200L
                    else -> 1_000L
                }
            } else {
                when (error) {
                    is HttpDataSource.InvalidResponseCodeException -> when (error.responseCode) {
                        404, 410, 429, 500 -> 400L
                        502, 503, 504 -> 400L
                        else -> 900L
                    }
                    is HttpDataSource.HttpDataSourceException -> 600L
                    is ParserException -> 800L
                    else -> 1_000L
                }
            }

            return (baseDelayMs * retryCount).coerceAtMost(if (isLiveSource) 5000L else 8_000L)
        }
    }
}

private fun defaultPlaybackHeaders(url: String): Map<String, String> {
    // Unparseable URLs, or URLs without a scheme or host, get no extra headers.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return emptyMap()
    val scheme = uri.scheme.orEmpty().trim()
    val host = uri.host.orEmpty().trim()
    if (scheme.isBlank() || host.isBlank()) {
        return emptyMap()
    }

    val port = uri.port.takeIf { it > 0 }
    val authority = buildString {
        append(scheme)
        append("://")
        append(host)
        if (port != null) {
            append(":")
            append(port)
        }
    }

    return mapOf(
        "Origin" to authority,
        "Referer" to "$authority/"
    )
}

internal fun appendReconnectNonce(url: String, nonce: Int): String {
    // A nonce of zero or below, or a URL the checks reject, is returned unchanged.
    if (nonce <= 0) return url
    if (!canAppendReconnectNonce(url)) return url

    // Ensure nonce is added cleanly without breaking existing query parameters
    return buildString {
        append(url)
        // For example, ".../live/1.m3u8?x=1" with nonce 3 becomes ".../live/1.m3u8?x=1&_altv_r=3".
        append(if (url.contains("?")) "&" else "?")
        append("_altv_r=")
        append(nonce)
    }
}

/**
 * Checks run in order. Auth or token paths, .ts paths, queries containing any listed signing key,
 * and any path segment of 80 or more characters are refused. What remains qualifies only if the
 * path ends in .m3u8, contains "/live/", or the host contains "m3u8". The key checks are substring
 * matches, so "exp=" also matches keys such as "timeexp=".
 */
private fun canAppendReconnectNonce(url: String): Boolean {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    val lowerHost = uri.host.orEmpty().lowercase(Locale.ROOT)
    val lowerPath = uri.path.orEmpty().lowercase(Locale.ROOT)
    val lowerQuery = uri.encodedQuery.orEmpty().lowercase(Locale.ROOT)

    if ("/auth/" in lowerPath) return false
    if ("/token/" in lowerPath) return false
    if (lowerPath.endsWith(".ts")) return false

    if ("token=" in lowerQuery ||
        "signature=" in lowerQuery ||
        "sig=" in lowerQuery ||
        "expires=" in lowerQuery ||
        "exp=" in lowerQuery ||
        "hash=" in lowerQuery ||
        "hmac=" in lowerQuery ||
        "wmsauthsign=" in lowerQuery ||
        "auth=" in lowerQuery
    ) return false

    if (uri.pathSegments.any { it.length >= 80 }) return false

    return lowerPath.endsWith(".m3u8") || "/live/" in lowerPath || "m3u8" in lowerHost
}

/**
 * Any one signal is enough to count as a TV: television UI mode, the leanback feature, or no
 * touchscreen feature. A touchless non-TV device therefore gets the TV tuning too.
 */
private fun isTelevisionLikeDevice(context: Context): Boolean {
    val uiModeManager = context.getSystemService(UiModeManager::class.java)
    val isTelevisionMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    val hasLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val lacksTouch = !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    return isTelevisionMode || hasLeanback || lacksTouch
}
