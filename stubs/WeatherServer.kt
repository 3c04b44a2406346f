// Stand-in for the weather server (https://weather.example/api/weather.json), which can't be reached
// here: a small HTTP service on this machine. Each request to /api/weather.json reads the readings
// file again (a JSON array of parameters, as the version-1 document lists them) and answers the
// version-1 document built from it, with generated_at stamped at the time of the request.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

class WeatherServer(private val readings: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}/api/weather.json"

    init {
        server.createContext("/api/weather.json") { exchange ->
            val body = runCatching {
                """{"version":1,"generated_at":"${OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)}","parameters":${readings.readText()}}"""
            }.getOrNull()?.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // A readings file that can't be read is the server's own failure.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
