// Stand-in for the IPTV panel (not the real service): a loopback HTTP server that answers the
// player_api.php actions the app calls from the JSON data files it is given, checks the user and
// password, and serves stream files from a folder. Start it with `main` (see the README).
package iptvstubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/**
 * dataDir holds live_categories.json, vod_categories.json, series_categories.json (arrays),
 * live_streams.json, vod_streams.json, series.json (arrays), series_info.json (series id -> info)
 * and epg.json (stream id -> programmes with plain titles). streamsDir holds live/, movie/ and series/.
 */
class PanelServer(
    private val dataDir: File,
    private val streamsDir: File,
    private val username: String,
    private val password: String,
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/player_api.php") { ex ->
            val q = ex.queryParams()
            if (q["username"] != username || q["password"] != password) {
                ex.reply(200, """{"user_info":{"auth":0}}""")
                return@createContext
            }
            fun file(name: String) = File(dataDir, name).takeIf { it.exists() }?.readText()
            fun array(name: String, filterKey: String? = null): String {
                val raw = file(name) ?: "[]"
                val wanted = filterKey?.let { q[it] } ?: return raw
                val all = JSONArray(raw)
                return JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString(filterKey) == wanted }).toString()
            }
            val body = when (q["action"]) {
                null -> JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", "Active").put("username", username)).toString()
                "get_live_categories" -> array("live_categories.json")
                "get_vod_categories" -> array("vod_categories.json")
                "get_series_categories" -> array("series_categories.json")
                "get_live_streams" -> array("live_streams.json", "category_id")
                "get_vod_streams" -> array("vod_streams.json", "category_id")
                "get_series" -> array("series.json", "category_id")
                "get_series_info" -> JSONObject(file("series_info.json") ?: "{}").optJSONObject(q["series_id"].orEmpty())?.toString() ?: "[]"
                "get_short_epg" -> {
                    val listings = JSONObject(file("epg.json") ?: "{}").optJSONArray(q["stream_id"].orEmpty()) ?: JSONArray()
                    val encoded = JSONArray()
                    for (i in 0 until listings.length()) {
                        val p = listings.getJSONObject(i)
                        encoded.put(JSONObject(p.toString())
                            .put("title", Base64.getEncoder().encodeToString(p.optString("title").toByteArray()))
                            .put("description", Base64.getEncoder().encodeToString(p.optString("description").toByteArray())))
                    }
                    JSONObject().put("epg_listings", encoded).toString()
                }
                else -> null
            }
            if (body == null) ex.reply(400, """{"error":"unknown action"}""") else ex.reply(200, body)
        }
        for (kind in listOf("live", "movie", "series")) {
            server.createContext("/$kind/") { ex ->
                val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
                val file = File(File(streamsDir, kind), parts.lastOrNull().orEmpty())
                if (parts.size != 4 || parts[1] != username || parts[2] != password) {
                    ex.reply(403, "forbidden")
                } else if (!file.isFile) {
                    ex.reply(404, "not found")
                } else {
                    val bytes = file.readBytes()
                    // Only the start of the Range header is read, so a request for bytes=0-99 gets
                    // 206 with everything from byte 0 to the end of the file; an HTTP server that
                    // honours byte ranges returns only the hundred bytes asked for.
                    val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
                    val type = if (file.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "application/octet-stream"
                    if (from != null && from in bytes.indices) {
                        ex.responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                        ex.reply(206, bytes.copyOfRange(from, bytes.size), type)
                    } else {
                        ex.reply(200, bytes, type)
                    }
                }
            }
        }
    }

    fun start(): PanelServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** Usage: PanelServer DATA_DIR STREAMS_DIR USER PASSWORD [PORT] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PanelServer(File(args[0]), File(args[1]), args[2], args[3], args.getOrNull(4)?.toInt() ?: 8080).start()
            println("Stand-in panel at ${server.baseUrl}")
        }
    }
}
