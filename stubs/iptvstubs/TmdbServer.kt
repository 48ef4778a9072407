// Stand-in for the TMDB API (not the real service): a loopback HTTP server that answers the
// search, details and videos calls of the app's TMDB client from one JSON data file.
package iptvstubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The data file maps "movie" and "tv" to arrays of TMDB-style records: id, title or name,
 * original_title or original_name, release_date or first_air_date, overview, vote_average,
 * poster_path, backdrop_path, genres [{name}] and videos {results: [{name, key, site, type}]}.
 */
class TmdbServer(dataFile: File, private val apiKey: String, port: Int = 0) {
    private val data = JSONObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/3/") { ex ->
            val q = ex.queryParams()
            val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            if (q["api_key"] != apiKey) {
                ex.reply(401, """{"status_message":"Invalid API key"}""")
                return@createContext
            }
            if (parts.size == 3 && parts[1] == "search") {
                val kind = parts[2]
                val query = q["query"].orEmpty().lowercase()
                val year = q["year"] ?: q["first_air_date_year"]
                val found = records(kind).filter { r ->
                    val names = listOf(r.optString("title"), r.optString("name"), r.optString("original_title"), r.optString("original_name"))
                    val date = r.optString("release_date").ifBlank { r.optString("first_air_date") }
                    names.any { it.isNotBlank() && (query in it.lowercase() || it.lowercase() in query) } && (year == null || date.startsWith(year))
                }
                ex.reply(200, JSONObject().put("results", JSONArray(found.map { JSONObject().put("id", it.getInt("id")) })).toString())
            } else if (parts.size == 3 && parts[1] in listOf("movie", "tv")) {
                val record = records(parts[1]).firstOrNull { it.optInt("id").toString() == parts[2] }
                if (record == null) ex.reply(404, """{"status_message":"not found"}""") else ex.reply(200, record.toString())
            } else {
                ex.reply(404, """{"status_message":"not found"}""")
            }
        }
    }

    private fun records(kind: String): List<JSONObject> {
        val array = data.optJSONArray(kind) ?: JSONArray()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun start(): TmdbServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** Usage: TmdbServer DATA_FILE API_KEY [PORT] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TmdbServer(File(args[0]), args[1], args.getOrNull(2)?.toInt() ?: 8081).start()
            println("Stand-in TMDB API at ${server.baseUrl}")
        }
    }
}
