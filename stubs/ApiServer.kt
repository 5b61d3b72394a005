// Stand-in for the API host (remote config android_tikget_main_host), JDK only, on 127.0.0.1.
// GET /api/tikmate/?search=&type=&max= answers a page of stubs/catalogue.tsv (id, author, music,
// description) as LinkenData JSON; /video/<id>.mp4 and /cover/<id>.png are placeholder files.
// Run from the project folder: ApiServer [port], default 8765.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object ApiServer {
    private const val PAGE_SIZE = 6
    private val cover = File("stubs/cover.png").readBytes()
    private val catalogue = File("stubs/catalogue.tsv").readLines().filter { it.isNotBlank() }.map { it.split("\t") }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8765)
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/tikmate/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val keyword = query["search"].orEmpty().lowercase()
            val column = when (query["type"]) {
                "trendingPro" -> -1
                "user" -> 1
                "music" -> 2
                else -> 3
            }
            val rows = catalogue.filter { column < 0 || keyword in it[column] }
            if (column == 1 && rows.isEmpty()) {
                send(exchange, 404, "application/json", """{"error":"no such user"}""".toByteArray())
                return@createContext
            }
            val host = "http://" + exchange.requestHeaders.getFirst("Host")
            val expires = System.currentTimeMillis() / 1000 + 3600
            val page = rows.drop((query["max"]?.toIntOrNull() ?: 0) * PAGE_SIZE).take(PAGE_SIZE)
            val items = page.joinToString(",") { (id, author, _, desc) ->
                val coverUrl = "$host/cover/$id.png?x-expires=$expires"
                """{"desc":"$desc","author":{"uniqueId":"$author","avatarThumb":"$host/cover/$author.png"},""" +
                    """"video":{"id":"$id","cover":"$coverUrl","originCover":"$coverUrl","playAddr":"$host/video/$id.mp4"}}"""
            }
            send(exchange, 200, "application/json", """{"items":[$items]}""".toByteArray())
        }
        server.createContext("/video/") { send(it, 200, "video/mp4", ByteArray(64 * 1024)) }
        server.createContext("/cover/") { send(it, 200, "image/png", cover) }
        server.start()
        return server
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
