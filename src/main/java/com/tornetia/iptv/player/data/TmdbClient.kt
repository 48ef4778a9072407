/*
 * Finds a title in a TMDB-style API: a search by name, and optional year, picks the first hit,
 * whose details are fetched with videos appended. The result is folded into a TmdbMedia. lookup is
 * the entry point; it returns null when the key or base is blank, caches per type and lowercased
 * name, and refetches only titles whose last attempt threw. Each request goes through getJson,
 * which fails on non-2xx answers.
 */
package com.tornetia.iptv.player.data

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/** Looks titles up in a TMDB-style API; each title is asked once and its answer (or its absence) cached. */
class TmdbClient(baseUrl: String, private val apiKey: String, private val imageBaseUrl: String) {
    private val base = baseUrl.trim().trimEnd('/')
    /**
     * Results are stored, so both a match and a "no match" null are reused. A stored failure is
     * kept but ignored by the next lookup.
     */
    private val cache = ConcurrentHashMap<String, Result<TmdbMedia?>>()

    val isEnabled: Boolean get() = apiKey.isNotBlank() && base.isNotBlank()

    private fun getJson(path: String, params: String = ""): JSONObject {
        // params is appended as given, so callers start it with & and encode its values
        // themselves.
        val url = URL("$base/3/$path?api_key=${URLEncoder.encode(apiKey, "UTF-8")}$params")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
        }
        try {
            // A non-2xx answer becomes an IOException, which lookup's runCatching records as a
            // failed result.
            if (connection.responseCode !in 200..299) throw IOException("TMDB ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /** Splits "Name (2019)" into the name and the year. */
    internal fun splitTitle(raw: String): Pair<String, String?> {
        // "Matrix (1999)" gives "Matrix" and "1999", and "Matrix - (1999)" gives the same because
        // of the dash and space class. "Matrix 1999" has no parentheses, so it is returned whole
        // with a null year.
        val match = Regex("""^(.*?)[\s\-]*\((\d{4})\)\s*$""").find(raw.trim())
        return if (match != null) match.groupValues[1].trim() to match.groupValues[2] else raw.trim() to null
    }

    fun lookup(name: String, type: TmdbMediaType): TmdbMedia? {
        if (!isEnabled || name.isBlank()) return null
        // "Dune" and "dune" share one entry, while a movie and a series with the same name get
        // separate entries.
        val key = "${type.name}:${name.lowercase()}"
        // Only a successful cached result returns early. A cached failure falls through, and the
        // new attempt overwrites it.
        cache[key]?.let { cached -> if (cached.isSuccess) return cached.getOrNull() }
        val result = runCatching { fetch(name, type) }
        cache[key] = result
        return result.getOrNull()
    }

    private fun fetch(raw: String, type: TmdbMediaType): TmdbMedia? {
        val (name, year) = splitTitle(raw)
        val kind = if (type == TmdbMediaType.MOVIE) "movie" else "tv"
        // Movies are narrowed with year and series with first_air_date_year; no year adds nothing.
        val yearParam = when {
            year == null -> ""
            type == TmdbMediaType.MOVIE -> "&year=$year"
            else -> "&first_air_date_year=$year"
        }
        val results = getJson("search/$kind", "&language=es-ES&query=${URLEncoder.encode(name, "UTF-8")}$yearParam")
            .optJSONArray("results")
        // No hits gives null, which lookup caches as a successful "no match".
        val first = results?.optJSONObject(0) ?: return null
        val id = first.optInt("id")
        val details = getJson("$kind/$id", "&language=es-ES&append_to_response=videos")
        val trailers = details.optJSONObject("videos")?.optJSONArray("results")?.let { videos ->
            (0 until videos.length()).mapNotNull { videos.optJSONObject(it) }
                .filter { optStringSafe(it, "type").equals("Trailer", true) && optStringSafe(it, "key").isNotBlank() }
                .map {
                    val site = optStringSafe(it, "site")
                    val videoKey = optStringSafe(it, "key")
                    // Only YouTube keys are turned into a watch address; a trailer from another
                    // site keeps its raw key as url.
                    val url = if (site.equals("YouTube", true)) "https://www.youtube.com/watch?v=$videoKey" else videoKey
                    TmdbTrailer(optStringSafe(it, "name"), videoKey, site, url)
                }
        }.orEmpty()
        val title = optStringSafe(details, if (type == TmdbMediaType.MOVIE) "title" else "name")
        val original = optStringSafe(details, if (type == TmdbMediaType.MOVIE) "original_title" else "original_name")
        val date = optStringSafe(details, if (type == TmdbMediaType.MOVIE) "release_date" else "first_air_date")
        // The image base loses trailing slashes and the API path is appended; a blank path gives
        // "" so artwork helpers fall back to panel images.
        fun image(path: String) = if (path.isBlank()) "" else imageBaseUrl.trimEnd('/') + path
        // The title falls back to the searched name, the year is the first four characters of the
        // date, and the searched name is kept as an alias only when it differs exactly from the
        // returned title.
        return TmdbMedia(
            tmdbId = id,
            mediaType = type,
            title = title.ifBlank { name },
            originalTitle = original,
            aliases = listOf(name).filter { it != title },
            overview = optStringSafe(details, "overview"),
            rating = details.optDouble("vote_average", 0.0),
            year = date.take(4),
            posterUrl = image(optStringSafe(details, "poster_path")),
            backdropUrl = image(optStringSafe(details, "backdrop_path")),
            genres = details.optJSONArray("genres")?.let { g ->
                (0 until g.length()).mapNotNull { g.optJSONObject(it)?.let { o -> optStringSafe(o, "name") } }
            }.orEmpty(),
            trailers = trailers,
        )
    }
}
