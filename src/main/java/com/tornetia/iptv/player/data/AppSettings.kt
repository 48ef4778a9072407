/*
 * Stores the account, player preferences and watch history in a private SharedPreferences file.
 * Each property reads the file on every get and writes with apply() on every set, so no value is
 * cached in the object. Watch progress and the last episode per series are JSON object strings;
 * each save reads the whole object, changes one key and rewrites it. Recent channels are one
 * comma-joined string.
 */
package com.tornetia.iptv.player.data

import android.content.Context
import org.json.JSONObject

/** Watch progress of one movie or episode. */
data class WatchProgress(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

/** The account, the settings the player reads and the watch history, kept in SharedPreferences. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", "").orEmpty()
        set(value) = prefs.edit().putString("server_url", value).apply()
    var username: String
        get() = prefs.getString("username", "").orEmpty()
        set(value) = prefs.edit().putString("username", value).apply()
    var password: String
        get() = prefs.getString("password", "").orEmpty()
        set(value) = prefs.edit().putString("password", value).apply()

    /**
     * An account counts as present with a server and a username; the password may be empty.
     */
    val hasAccount: Boolean get() = serverUrl.isNotBlank() && username.isNotBlank()

    var liveStreamFormat: LiveStreamFormatPreference
        get() = runCatching { LiveStreamFormatPreference.valueOf(prefs.getString("live_format", "AUTO")!!) }
            .getOrDefault(LiveStreamFormatPreference.AUTO)
        set(value) = prefs.edit().putString("live_format", value.name).apply()

    /** Live buffer preset 1–3, handed to buildStreamingPlayer as liveBufferSizeLimit. */
    var liveBufferPreset: Int
        get() = prefs.getInt("live_buffer", 2)
        set(value) = prefs.edit().putInt("live_buffer", value.coerceIn(1, 3)).apply()

    /** Live engine name: AUTO, EXO or VLC. */
    var liveEngine: String
        get() = prefs.getString("live_engine", "AUTO").orEmpty()
        set(value) = prefs.edit().putString("live_engine", value).apply()

    var blockedLiveCategoryIds: Set<String>
        get() = prefs.getStringSet("blocked_live", emptySet()).orEmpty().toSet()
        set(value) = prefs.edit().putStringSet("blocked_live", value).apply()

    var resizeMode: Int
        get() = prefs.getInt("resize_mode", 0)
        set(value) = prefs.edit().putInt("resize_mode", value).apply()

    var tmdbBaseUrl: String
        get() = prefs.getString("tmdb_base", "https://api.themoviedb.org").orEmpty()
        set(value) = prefs.edit().putString("tmdb_base", value).apply()
    var tmdbImageBaseUrl: String
        get() = prefs.getString("tmdb_images", "https://image.tmdb.org/t/p/w500").orEmpty()
        set(value) = prefs.edit().putString("tmdb_images", value).apply()
    var tmdbApiKey: String
        get() = prefs.getString("tmdb_key", "").orEmpty()
        set(value) = prefs.edit().putString("tmdb_key", value).apply()

    /**
     * A missing key reads as "{}" and unparsable text falls back to an empty object, so callers
     * never see a parse error.
     */
    private fun readMap(key: String): JSONObject = runCatching { JSONObject(prefs.getString(key, "{}")!!) }.getOrDefault(JSONObject())

    fun progress(): Map<String, WatchProgress> {
        val json = readMap("progress")
        // Each key is an item id mapped to its pos, dur and at fields; optLong gives 0 for a
        // missing field.
        return json.keys().asSequence().associateWith { id ->
            val o = json.getJSONObject(id)
            WatchProgress(o.optLong("pos"), o.optLong("dur"), o.optLong("at"))
        }
    }

    /** Keeps a movie's or episode's position; a finished item leaves the list. */
    fun saveProgress(id: String, positionMs: Long, durationMs: Long, finished: Boolean) {
        val json = readMap("progress")
        if (finished) {
            json.remove(id)
        } else {
            // The at field is the wall-clock time of this save.
            json.put(id, JSONObject().put("pos", positionMs).put("dur", durationMs).put("at", System.currentTimeMillis()))
        }
        prefs.edit().putString("progress", json.toString()).apply()
    }

    /** Live channel ids, most recent first. */
    var recentChannelIds: List<String>
        get() = prefs.getString("recent_channels", "").orEmpty().split(',').filter { it.isNotBlank() }
        set(value) = prefs.edit().putString("recent_channels", value.take(20).joinToString(",")).apply()

    /**
     * optString gives "" for an unknown series, and ifBlank turns that into null.
     */
    fun lastEpisodeId(seriesId: String): String? = readMap("last_episode").optString(seriesId).ifBlank { null }

    fun saveLastEpisode(seriesId: String, episodeId: String) {
        prefs.edit().putString("last_episode", readMap("last_episode").put(seriesId, episodeId).toString()).apply()
    }
}
