// Stand-in for the maker's update server (http://updates.example), which can't be had here.
// POST /vme answers "<the vmess JSON, URL-safe base64>+<latest version code>", POST /tz the notice.
// It listens on loopback and points this JVM's HTTP proxy at itself, so the app reaches it unchanged.
package updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

class UpdateServer(var vmess: String, var versionCode: Int, var notice: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/vme") {
            reply(it, Base64.getUrlEncoder().encodeToString(vmess.toByteArray()) + "+" + versionCode)
        }
        server.createContext("/tz") { reply(it, notice) }
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
