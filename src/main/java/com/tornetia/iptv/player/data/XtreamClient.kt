/*
 * Talks to the panel's player_api.php. Each call builds a query with the credentials and an
 * action, reads the whole body as text, and parses it as a JSON array or object into the data
 * models. Every failure step, from a bad address to an unparsable body, becomes a PanelException
 * carrying a user-facing message, so callers catch one type. Playback addresses for live, movie
 * and episode streams are built locally from the same base and credentials, without a request.
 */
package com.tornetia.iptv.player.data

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Subclassing IOException lets handlers written for I/O errors also catch panel errors.
 */
class PanelException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** Client of the panel's player_api.php JSON protocol. */
class XtreamClient(baseUrl: String, private val username: String, private val password: String) {
    private val base = baseUrl.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * A null action sends only the credentials, which the login check uses.
     */
    private fun get(action: String?, vararg params: Pair<String, String>): String {
        val query = StringBuilder("username=${enc(username)}&password=${enc(password)}")
        if (action != null) query.append("&action=").append(enc(action))
        params.forEach { (k, v) -> query.append('&').append(k).append('=').append(enc(v)) }
        // A malformed base fails when the URL is built or opened, and is reported with the base
        // shown.
        val connection = try {
            (URL("$base/player_api.php?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 20_000
            }
        } catch (e: Exception) {
            throw PanelException("Dirección del servidor no válida: $base", e)
        }
        try {
            // Reading responseCode is where the connection is made, so an IOException here means
            // the server could not be reached.
            val code = try {
                connection.responseCode
            } catch (e: IOException) {
                throw PanelException("No se pudo conectar con el servidor ($base).", e)
            }
            // 401 and 403 read as bad credentials; any other non-2xx answer reports its code.
            if (code == 401 || code == 403) throw PanelException("Usuario o contraseña incorrectos.")
            if (code !in 200..299) throw PanelException("El servidor respondió con el código $code.")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun array(action: String, vararg params: Pair<String, String>): JSONArray {
        val text = get(action, *params).trim()
        // An empty body, "null" or "{}" gives an empty array instead of a parse error.
        if (text.isEmpty() || text == "null" || text == "{}") return JSONArray()
        return try {
            JSONArray(text)
        } catch (e: Exception) {
            throw PanelException("Respuesta no válida del servidor ($action).", e)
        }
    }

    /** One JSON object answer; anything else is reported as a bad answer to that action. */
    private fun jsonObject(action: String?, vararg params: Pair<String, String>): JSONObject {
        val text = get(action, *params)
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            throw PanelException("Respuesta no válida del servidor${action?.let { " ($it)" }.orEmpty()}.", e)
        }
    }

    /**
     * Entries that are not objects are skipped.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /** Checks the account; a refused or inactive account throws. */
    fun authenticate() {
        val json = jsonObject(null)
        val info = json.optJSONObject("user_info")
        // auth is compared as text, so a numeric 1 (read as "1") and a string "1" both pass.
        if (info == null || optAnyAsString(info, "auth") != "1") throw PanelException("Usuario o contraseña incorrectos.")
        val status = optStringSafe(info, "status")
        // A blank status is accepted; any other status than Active, ignoring case, is refused.
        if (status.isNotBlank() && !status.equals("Active", ignoreCase = true)) {
            throw PanelException("La cuenta no está activa ($status).")
        }
    }

    private fun categories(action: String) = objects(array(action)).map {
        Category(optAnyAsString(it, "category_id"), optStringSafe(it, "category_name"))
    }

    fun liveCategories() = categories("get_live_categories")
    fun movieCategories() = categories("get_vod_categories")
    fun seriesCategories() = categories("get_series_categories")

    fun liveChannels(): List<LiveChannel> = objects(array("get_live_streams")).map {
        val id = optAnyAsString(it, "stream_id")
        // Each channel's candidate addresses are built locally, .m3u8 first and then .ts.
        LiveChannel(id, optStringSafe(it, "name"), optAnyAsString(it, "category_id"), optStringSafe(it, "stream_icon"), liveCandidates(id))
    }

    fun movies(): List<VodItem> = objects(array("get_vod_streams")).map { VodItem.fromJson(it) }

    fun series(): List<SeriesItem> = objects(array("get_series")).map {
        SeriesItem(
            optAnyAsString(it, "series_id"), optStringSafe(it, "name"), optAnyAsString(it, "category_id"),
            optStringSafe(it, "cover"), optStringSafe(it, "plot"),
        )
    }

    /** A series' episodes by season number; seasons listed without episodes map to an empty list. */
    fun seriesEpisodes(seriesId: String): Map<Int, List<SeriesEpisode>> {
        val json = jsonObject("get_series_info", "series_id" to seriesId)
        // The sorted map keeps seasons in ascending number order.
        val result = sortedMapOf<Int, List<SeriesEpisode>>()
        json.optJSONArray("seasons")?.let { seasons ->
            objects(seasons).forEach { result[optAnyAsString(it, "season_number").toIntOrNull() ?: 0] = emptyList() }
        }
        val episodes = json.optJSONObject("episodes")
        episodes?.keys()?.forEach { key ->
            val list = objects(episodes.optJSONArray(key) ?: JSONArray()).map {
                SeriesEpisode(
                    optAnyAsString(it, "id"),
                    optAnyAsString(it, "season").toIntOrNull() ?: key.toIntOrNull() ?: 0,
                    optAnyAsString(it, "episode_num").toIntOrNull() ?: 0,
                    optStringSafe(it, "title"),
                    optStringSafe(it, "container_extension").ifBlank { "mp4" },
                    it.optJSONObject("info")?.let { info -> optStringSafe(info, "plot") }.orEmpty(),
                )
            }
            // Episodes are merged into any list the season already has and sorted by episode
            // number, so a season split across keys ends up as one ordered list.
            list.groupBy { it.season }.forEach { (season, eps) ->
                result[season] = (result[season].orEmpty() + eps).sortedBy { it.episodeNum }
            }
        }
        return result
    }

    /** A channel's short EPG; titles and descriptions come base64-encoded in the protocol. */
    fun shortEpg(streamId: String): List<EpgProgram> {
        val json = jsonObject("get_short_epg", "stream_id" to streamId)
        return objects(json.optJSONArray("epg_listings") ?: JSONArray()).map {
            // Start and end are kept as the panel sends them.
            EpgProgram(decode(optStringSafe(it, "title")), decode(optStringSafe(it, "description")), optStringSafe(it, "start"), optStringSafe(it, "end"))
        }
    }

    private fun decode(value: String): String =
        runCatching { String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(value)

    fun liveCandidates(streamId: String) = listOf(
        "$base/live/$username/$password/$streamId.m3u8",
        "$base/live/$username/$password/$streamId.ts",
    )

    fun movieUrl(movie: VodItem) = "$base/movie/$username/$password/${movie.streamId}.${movie.extension}"

    fun episodeUrl(episode: SeriesEpisode) = "$base/series/$username/$password/${episode.episodeId}.${episode.extension}"
}
