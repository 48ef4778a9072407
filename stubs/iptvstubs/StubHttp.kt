// Stand-in support: the small HTTP plumbing that the stand-in panel and TMDB servers share.
package iptvstubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

internal fun HttpExchange.queryParams(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate {
        val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
        key to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal fun HttpExchange.reply(code: Int, body: ByteArray, contentType: String = "application/json; charset=utf-8") {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) } else close()
}

internal fun HttpExchange.reply(code: Int, text: String) = reply(code, text.toByteArray(Charsets.UTF_8))
