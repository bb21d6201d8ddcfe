// Stands in for the app's server ("Flap"): a small HTTP server answering from its data folder.
package flipboard.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME

/**
 * Routes: GET static/<name> (ETag, Last-Modified, 304, 418 with X-Flipboard-Reason while
 * static/<name>.down exists), GET commentary?ids=a,b, GET sections/<id>, GET|POST users/<uid>/state,
 * GET users/<uid>/magazines (magazines/<uid>.json),
 * POST social/retweet?oid=<id>, any other GET: files/<path>. "{base}" in JSON answers becomes [baseUrl].
 */
class FlapServer(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    runCatching { send(it, 500, e.toString().toByteArray(), "text/plain") }
                }
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val post = ex.requestMethod == "POST"
        val user = Regex("users/([\\w-]+)/state").matchEntire(path)
        when {
            ".." in path -> send(ex, 404, null)
            path.startsWith("static/") -> static(ex, path.removePrefix("static/"))
            path == "commentary" -> {
                val items = query["ids"].orEmpty().split(',').filter { it.matches(ID) }
                    .map { File(dataDir, "commentary/$it.json") }.filter { it.isFile }.map { it.readText() }
                sendJson(ex, """{"items":[${items.joinToString(",")}]}""")
            }
            path.startsWith("sections/") -> file(ex, File(dataDir, "$path.json"))
            path.startsWith("users/") && path.endsWith("/magazines") ->
                file(ex, File(dataDir, "magazines/" + path.removePrefix("users/").removeSuffix("/magazines") + ".json"))
            user != null -> {
                val f = File(dataDir, "users/${user.groupValues[1]}.json")
                if (post) f.apply { parentFile.mkdirs() }.writeBytes(ex.requestBody.readBytes())
                file(ex, f)
            }
            post && path == "social/retweet" && query["oid"].orEmpty().matches(ID) -> {
                File(dataDir, "retweets.log").appendText(query["oid"] + "\n")
                sendJson(ex, """{"success":true}""")
            }
            post -> send(ex, 404, null)
            else -> file(ex, File(dataDir, "files/$path"))
        }
    }

    private fun static(ex: HttpExchange, name: String) {
        val f = File(dataDir, "static/$name")
        val down = File(dataDir, "static/$name.down")
        if (down.exists()) {
            ex.responseHeaders.add("X-Flipboard-Reason", down.readText().trim())
            return send(ex, 418, null)
        }
        if (!f.isFile) return send(ex, 404, null)
        val bytes = f.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        val seconds = f.lastModified() / 1000
        ex.responseHeaders.add("ETag", etag)
        ex.responseHeaders.add("Last-Modified", RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC)))
        val noneMatch = ex.requestHeaders.getFirst("If-None-Match")
        val since = ex.requestHeaders.getFirst("If-Modified-Since")
        val unchanged = if (noneMatch != null) noneMatch == etag
        else since != null && runCatching { ZonedDateTime.parse(since, RFC_1123_DATE_TIME).toEpochSecond() >= seconds }.getOrDefault(false)
        if (unchanged) send(ex, 304, null) else send(ex, 200, bytes, type(name))
    }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile) return send(ex, 404, null)
        if (f.name.endsWith(".json")) sendJson(ex, f.readText()) else send(ex, 200, f.readBytes(), type(f.name))
    }

    private fun sendJson(ex: HttpExchange, json: String) =
        send(ex, 200, json.replace("{base}", baseUrl).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, type: String = "") {
        if (body != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { ex.responseBody.write(it) }
    }

    private fun type(name: String) = when (name.substringAfterLast('.')) {
        "json" -> "application/json"
        "png" -> "image/png"
        "html" -> "text/html; charset=utf-8"
        else -> "application/octet-stream"
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private companion object {
        val ID = Regex("\\w[\\w-]*")
    }
}

/** Runs the server: args are the port (8765) and the data folder (stubs/flap-data). */
fun main(args: Array<String>) {
    val server = FlapServer(File(args.getOrElse(1) { "stubs/flap-data" }), args.getOrNull(0)?.toInt() ?: 8765)
    server.start()
    println("serving ${server.baseUrl}")
}
