/*
 * Stand-in for the app's ad and report server, which these machines can't reach: a small server
 * on this machine that answers the app's requests from a data file that the user gives (see
 * sample.json beside this file) and serves the images that the ads name from the folder images/
 * beside that file. The README's start (AppLauncher) runs it at the app's server setting.
 * - ad/splash, ad/insert: a random ad of that kind; a *_url naming a file without "://" is sent as
 *   this server's images/ address.
 * - switch/v4, switch/v5: the switches; black/check: isBlack for the OAID posted.
 * - report/sysinfo: prints the device report it receives.
 */
package adserver

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder

class AdServer(dataFile: File, port: Int) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val images = File(dataFile.absoluteFile.parentFile, "images")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/", ::handle)
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.path.removePrefix("/")
        val params = exchange.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val answer: JsonElement? = when (path) {
            "ad/splash", "ad/insert" -> randomAd(path.removePrefix("ad/"), "http://${exchange.requestHeaders.getFirst("Host")}/images/")
            "switch/v4", "switch/v5" -> data["switches"]
            "black/check" -> JsonObject().apply {
                addProperty("isBlack", data["blackOaids"].asJsonArray.any { it.asString == params["oaid"] })
            }
            "report/sysinfo" -> JsonNull.INSTANCE.also { println("device report: $params") }
            else -> null
        }
        val image = File(images, path.removePrefix("images/")).takeIf { path.startsWith("images/") && it.isFile }
        val (type, body) = when {
            answer != null -> "application/json" to JsonObject().apply {
                addProperty("code", 200)
                addProperty("msg", "ok")
                add("data", answer)
            }.toString().toByteArray()
            image != null -> (URLConnection.guessContentTypeFromName(image.name) ?: "application/octet-stream") to image.readBytes()
            else -> return@use exchange.sendResponseHeaders(404, -1)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun randomAd(kind: String, imageBase: String): JsonObject {
        val ad = data[kind].asJsonArray.asList().random().asJsonObject.deepCopy()
        for (key in ad.keySet().toList()) {
            val value = ad[key]
            if (key.endsWith("_url") && key != "jump_url" && value.isJsonPrimitive && "://" !in value.asString) {
                ad.addProperty(key, imageBase + value.asString)
            }
        }
        return ad
    }
}
