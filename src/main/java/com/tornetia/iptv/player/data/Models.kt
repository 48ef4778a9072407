package com.tornetia.iptv.player.data

import org.json.JSONObject

data class Category(val id: String, val name: String)

data class LiveChannel(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val streamIcon: String,
    /** Stream addresses, in the panel's order (.m3u8 first, then .ts). */
    val candidates: List<String>,
)

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val categoryId: String,
    val cover: String,
    val plot: String,
)

data class SeriesEpisode(
    val episodeId: String,
    val season: Int,
    val episodeNum: Int,
    val title: String,
    val extension: String,
    val plot: String,
)

data class EpgProgram(val title: String, val description: String, val start: String, val end: String)

enum class TmdbMediaType { MOVIE, TV }

data class TmdbTrailer(val name: String, val key: String, val site: String, val url: String)

enum class LiveStreamFormatPreference { AUTO, M3U8, TS }

/** What the bootstrap loaded from the panel: the categories and items of the three sections. */
data class PreparedData(
    val liveCategories: List<Category> = emptyList(),
    val liveChannels: List<LiveChannel> = emptyList(),
    val movieCategories: List<Category> = emptyList(),
    val allMovies: List<VodItem> = emptyList(),
    val tvShowCategories: List<Category> = emptyList(),
    val allSeries: List<SeriesItem> = emptyList(),
)

/** A number or a string read as text; a missing or null key gives "". */
fun optAnyAsString(obj: JSONObject, key: String): String {
    if (!obj.has(key) || obj.isNull(key)) return ""
    val value = obj.get(key)
    return if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString()
}

/** A string value; a missing or null key gives "". */
fun optStringSafe(obj: JSONObject, key: String): String =
    if (!obj.has(key) || obj.isNull(key)) "" else obj.optString(key, "")
