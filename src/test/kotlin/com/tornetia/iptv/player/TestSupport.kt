/*
 * Builds the shared test setup: a temporary folder of panel data and WAV stream files, loopback
 * servers for the panel, artwork and (optionally) TMDB, and the SharedPreferences that make
 * MainActivity talk to them. A test constructs Fixture, calls saveAccount before launch, and calls
 * stop in teardown; stop also finishes every activity opened through launch, since they share the
 * file-level launched list. The waitFor helpers move Robolectric's main looper, and Compose's
 * frame clock in the rule variant, in small steps until a condition holds or wall time runs out.
 */
package com.tornetia.iptv.player

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import iptvstubs.PanelServer
import iptvstubs.TmdbServer
import iptvstubs.reply
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/** A short tone as a WAV file: what the stand-in panel serves as a stream. */
fun wav(seconds: Double = 0.4, rate: Int = 8000): ByteArray {
    // Each sample is 16-bit mono, so the defaults give 0.4 × 8000 = 3200 samples, 6400 data bytes
    // and a 6444-byte buffer after the 44-byte header; toInt truncates fractional sample counts.
    val samples = (seconds * rate).toInt()
    val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size field is the file length minus the first 8 bytes: 36 header bytes plus the
    // data.
    b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    // Standard PCM fmt chunk: 16-byte chunk, format 1 (PCM), 1 channel, the sample rate, byte rate
    // rate*2, block align 2 and 16 bits per sample.
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(samples * 2)
    // A 440 Hz sine at amplitude 8000, well inside the 16-bit range, so no sample overflows the
    // short.
    for (i in 0 until samples) b.putShort((Math.sin(2 * Math.PI * 440 * i / rate) * 8000).toInt().toShort())
    return b.array()
}

/** Runs the main looper (and the fake clock) until the condition holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, stepMs: Long = 50, condition: () -> Boolean) {
    // The deadline is wall time, while the looper clock below is Robolectric's fake time, so a
    // long fake wait can still finish inside the real timeout.
    val deadline = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any step, so if it already holds, nothing is advanced.
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        // Advances the fake main-looper clock by stepMs and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // A short real sleep gives the HTTP server threads and any background work real time to
        // progress between fake steps.
        Thread.sleep(5)
    }
}

/** As waitFor, letting Compose recompose (its frame clock is the test's) between checks. */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 15_000, stepMs: Long = 50, condition: () -> Boolean) =
    com.tornetia.iptv.player.waitFor(what, timeoutMs, stepMs) {
        // Pushes snapshot state writes made outside composition, so the next frame sees them.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // Advancing the rule's clock by one step produces the frames that recompose and lay out
        // the UI before the check.
        mainClock.advanceTimeBy(stepMs)
        condition()
    }

/**
 * With substring false, only exact text matches; the wait ends once at least one node carries the
 * text.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(text, timeoutMs) { onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Depth-first search in preorder: the root itself is tested first, then each child subtree in
 * index order; the first match wins and null means none matched.
 */
fun findView(v: android.view.View, pred: (android.view.View) -> Boolean): android.view.View? {
    if (pred(v)) return v
    if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), pred)?.let { return it }
    return null
}

private fun cat(id: String, name: String) = JSONObject().put("category_id", id).put("category_name", name)

/** The stand-in panel and TMDB servers with new data, and the app's saved settings pointing at them. */
class Fixture(val withTmdb: Boolean = false) {
    // Holds data/, streams/ and, with TMDB, tmdb.json; stop deletes it all.
    val dir: File = Files.createTempDirectory("iptv").toFile()
    val panel: PanelServer
    var tmdb: TmdbServer? = null
    // A concurrent list because the server's handler thread appends paths while the test thread
    // reads them.
    val imagesAnswered = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** The artwork host on loopback: a small PNG for the tren images, 404 for any other. */
    private val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // An 8×12 blank PNG, written once and served for every matching request.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        createContext("/") {
            // The channel, movie and series icons written below live under /icons/, so they always
            // get 404 here.
            if (it.requestURI.path.startsWith("/tren")) it.reply(200, png, "image/png") else it.reply(404, "")
            // The path is recorded after the reply is sent, so a test may see the response before
            // the entry appears.
            imagesAnswered += it.requestURI.path
        }
        // Port 0 lets the system pick a free port; imageBase reads it back after start.
        start()
    }
    private val imageBase = "http://127.0.0.1:${images.address.port}"

    init {
        val data = File(dir, "data").apply { mkdirs() }
        val streams = File(dir, "streams")
        fun write(name: String, json: Any) = File(data, name).writeText(json.toString())
        // Category 30 has a channel (301) but no stream file for it, so playing it gets 404 from
        // the panel.
        write("live_categories.json", JSONArray(listOf(cat("10", "Noticias"), cat("20", "Deportes"), cat("30", "Adultos"))))
        write("vod_categories.json", JSONArray(listOf(cat("1", "Acción"), cat("2", "Drama"))))
        write("series_categories.json", JSONArray(listOf(cat("5", "Comedia"), cat("6", "Misterio"))))
        fun channel(id: Int, name: String, category: String) =
            JSONObject().put("stream_id", id).put("name", name).put("category_id", category).put("stream_icon", "$imageBase/icons/$id.png")
        write("live_streams.json", JSONArray(listOf(
            channel(101, "Canal Uno", "10"), channel(102, "Canal Dos", "10"), channel(201, "Deportes Uno", "20"), channel(301, "Canal Privado", "30"),
        )))
        // Each movie points its container at wav, matching the files written under streams/movie.
        fun movie(id: Int, name: String, category: String) = JSONObject().put("stream_id", id).put("name", name).put("category_id", category)
            .put("stream_icon", "$imageBase/icons/m$id.png").put("container_extension", "wav").put("plot", "Trama de $name")
        write("vod_streams.json", JSONArray(listOf(
            movie(1001, "El Tren (2019)", "1"), movie(1002, "La Sombra", "1"), movie(1003, "Desconocida", "1"), movie(2001, "Lluvia Lejana", "2"),
        )))
        fun series(id: Int, name: String, category: String) =
            JSONObject().put("series_id", id).put("name", name).put("category_id", category).put("cover", "$imageBase/icons/s$id.png")
        // Series 601 has no entry in series_info.json, so get_series_info for it answers "[]"; 502
        // has one season but an empty episodes object.
        write("series.json", JSONArray(listOf(series(501, "La Casa", "5"), series(502, "Vacía", "5"), series(601, "Niebla", "6"))))
        // The episode id is written as a string, while the season and number stay integers.
        fun episode(id: Int, season: Int, num: Int, title: String) = JSONObject().put("id", "$id").put("season", season)
            .put("episode_num", num).put("title", title).put("container_extension", "wav")
        write("series_info.json", JSONObject()
            .put("501", JSONObject().put("seasons", JSONArray(listOf(JSONObject().put("season_number", 1), JSONObject().put("season_number", 2))))
                .put("episodes", JSONObject()
                    .put("1", JSONArray(listOf(episode(9001, 1, 1, "Piloto"), episode(9002, 1, 2, "La llave"))))
                    .put("2", JSONArray(listOf(episode(9003, 2, 1, "Regreso"))))))
            .put("502", JSONObject().put("seasons", JSONArray(listOf(JSONObject().put("season_number", 1)))).put("episodes", JSONObject())))
        // Only channel 101 has a programme guide, with fixed start and end times.
        write("epg.json", JSONObject().put("101", JSONArray(listOf(
            JSONObject().put("title", "Noticias de la mañana").put("description", "Resumen").put("start", "2026-12-16 08:00:00").put("end", "2026-12-16 09:00:00"),
        ))))
        File(streams, "live").mkdirs()
        File(streams, "movie").mkdirs()
        File(streams, "series").mkdirs()
        // The live files are named .ts but hold WAV bytes; no .m3u8 file exists, so any .m3u8
        // request for these channels gets 404.
        listOf("101.ts", "102.ts", "201.ts").forEach { File(streams, "live/$it").writeBytes(wav()) }
        // Twenty seconds at 8000 Hz is 160000 samples, about 320 KB per file.
        listOf("1001.wav", "1002.wav", "2001.wav").forEach { File(streams, "movie/$it").writeBytes(wav(20.0)) }
        listOf("9001.wav", "9002.wav", "9003.wav").forEach { File(streams, "series/$it").writeBytes(wav(20.0)) }
        // The user and password must match what saveAccount stores, or the panel answers auth 0;
        // the server is started here, so it is already listening when the constructor returns.
        panel = PanelServer(data, streams, "ana", "clave").start()
        if (withTmdb) {
            fun video(key: String) = JSONObject().put("videos", JSONObject().put("results", JSONArray(listOf(
                JSONObject().put("name", "Tráiler oficial").put("key", key).put("site", "YouTube").put("type", "Trailer")))))
            val movies = JSONArray(listOf(
                JSONObject(video("trenKey").toString()).put("id", 11).put("title", "El Tren Nocturno").put("original_title", "El Tren")
                    .put("release_date", "2019-05-01").put("overview", "Un viaje sin fin.").put("vote_average", 8.1)
                    .put("poster_path", "/tren.jpg").put("backdrop_path", "/tren_b.jpg").put("genres", JSONArray(listOf(JSONObject().put("name", "Acción")))),
                JSONObject().put("id", 12).put("title", "La Sombra Eterna").put("original_title", "La Sombra").put("release_date", "2021-02-02")
                    .put("overview", "Oscuridad.").put("vote_average", 6.5).put("poster_path", "/sombra.jpg").put("genres", JSONArray()),
            ))
            val tv = JSONArray(listOf(JSONObject(video("casaKey").toString()).put("id", 21).put("name", "La Casa de Papel").put("original_name", "La Casa")
                .put("first_air_date", "2017-05-02").put("overview", "Un atraco.").put("vote_average", 8.3).put("poster_path", "/casa.jpg")))
            val file = File(dir, "tmdb.json").apply { writeText(JSONObject().put("movie", movies).put("tv", tv).toString()) }
            // The key must match the tmdb_key that saveAccount stores, or every call gets 401.
            tmdb = TmdbServer(file, "k123").start()
        }
    }

    /** Saves the account (and the TMDB settings) as a user would have before starting the app. */
    fun saveAccount(password: String = "clave") {
        // Any password other than "clave" makes the panel reply with auth 0, which lets a test
        // store a wrong login.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
            .putString("server_url", panel.baseUrl).putString("username", "ana").putString("password", password)
        // The TMDB settings are written only when the TMDB server was started; tmdb_images points
        // at the loopback artwork host.
        tmdb?.let { prefs.putString("tmdb_base", it.baseUrl).putString("tmdb_key", "k123").putString("tmdb_images", imageBase) }
        // commit writes synchronously, so the settings are on disk before launch reads them.
        prefs.commit()
    }

    fun stop() {
        // Each activity is paused, stopped and destroyed; a failure is swallowed so the servers
        // below are still stopped.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        panel.stop()
        images.stop(0)
        tmdb?.stop()
        // Runs after the servers stop, so no handler is still reading these files.
        dir.deleteRecursively()
    }
}

/**
 * File-level rather than per Fixture: any Fixture's stop finishes every activity launched since
 * the last stop.
 */
private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

/**
 * setup drives the activity through create, start, post-create, resume and visible before
 * returning its controller.
 */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
