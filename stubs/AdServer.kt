/*
 * Stand-in for the ad server, on the JDK's HTTP server at a free loopback port: it serves the files
 * of [folder] to GET, and prints and keeps in [posts] each body posted to it.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class AdServer(folder: File) {
    val posts = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val bytes = if (exchange.requestMethod == "POST") {
                val body = exchange.requestBody.readBytes().decodeToString()
                println("Ad server received ${exchange.requestURI}: $body")
                posts.add(body)
                ByteArray(0)
            } else {
                File(folder, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            }
            val size = bytes?.size ?: 0
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (size == 0) -1 else size.toLong())
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
