// Stand-in for the maker's update server (https://updates.example), which can't be had here.
// POST /vme answers "<the vmess JSON, URL-safe base64>+<latest version code>", POST /tz the notice.
// It listens on loopback as this JVM's HTTPS proxy and, in the tunnel, as updates.example with a
// certificate that keytool makes and this JVM trusts, so the app reaches it unchanged.
package updates

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

private val tls: SSLContext by lazy {
    val store = File.createTempFile("updates", ".p12").apply { delete(); deleteOnExit() }
    ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
        "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-keystore", store.path,
        "-storepass", "updates").start().waitFor()
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "updates".toCharArray()) } }
    SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "updates".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
    }
}

class UpdateServer(var vmess: String, var versionCode: Int, var notice: String) {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.localPort.toString())
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept() }.onSuccess { thread { serve(it) } }
        }
    }

    /** Opens the CONNECT tunnel, then answers the one request that comes through it over TLS. */
    private fun serve(socket: Socket) = socket.use {
        requestLine(it.getInputStream())
        it.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        (tls.socketFactory.createSocket(it, null, it.port, true) as SSLSocket).use { tunnel ->
            tunnel.useClientMode = false
            val path = requestLine(tunnel.inputStream).split(" ")[1]
            val body = (if (path == "/vme") Base64.getUrlEncoder().encodeToString(vmess.toByteArray()) + "+" + versionCode
                else notice).toByteArray()
            tunnel.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
        }
    }

    /** Reads a request's head and returns its first line. */
    private fun requestLine(input: InputStream) = input.bufferedReader().lineSequence().takeWhile { it != "" }.toList()[0]

    fun stop() = server.close()
}
