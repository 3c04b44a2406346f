// Stand-in for the update server (https://updates.example), which can't be reached here: a small
// HTTP service on this machine. It serves an APK file as /downloads/weather-app.apk and, as
// /downloads/weather-app-version.json, the update document computed from that file at each request:
// its size, SHA-256, package name, versionCode, versionName and minSdk, its modification time as
// publishedAt, the release notes from a text file (one a line), and the apkUrl that
// UpdateManifestParser requires.
package stubs

import com.android.apksig.apk.ApkUtils
import com.android.apksig.internal.apk.AndroidBinXmlParser
import com.android.apksig.util.DataSources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import su.belrano.weather.UpdateManifestParser
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneOffset

class UpdateServer(private val apk: File, private val notes: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://${server.address.hostString}:${server.address.port}/downloads/"
    val versionUrl = base + "weather-app-version.json"
    val apkUrl = base + "weather-app.apk"

    init {
        serve("/downloads/weather-app.apk", "application/vnd.android.package-archive") { apk.readBytes() }
        serve("/downloads/weather-app-version.json", "application/json; charset=utf-8") {
            document(apk.readBytes()).toByteArray()
        }
        server.start()
    }

    private fun serve(path: String, type: String, body: () -> ByteArray) = server.createContext(path) { exchange ->
        val bytes = runCatching(body).getOrNull()
        exchange.responseHeaders.add("Content-Type", type)
        // A file that can't be read or parsed is the server's own failure.
        exchange.sendResponseHeaders(if (bytes == null) 500 else 200, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    private fun document(bytes: ByteArray): String {
        val manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(ByteBuffer.wrap(bytes)))
        return JsonObject().apply {
            addProperty("schema", 1)
            addProperty("packageName", ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate()))
            addProperty("versionCode", ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()))
            addProperty("versionName", versionName(manifest.duplicate()))
            addProperty("publishedAt", Instant.ofEpochMilli(apk.lastModified()).atOffset(ZoneOffset.UTC).toString())
            addProperty("sha256", ApkUtils.computeSha256DigestBytes(bytes).joinToString("") { "%02x".format(it) })
            addProperty("sizeBytes", bytes.size)
            addProperty("minSdk", ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate()))
            addProperty("mandatory", false)
            addProperty("apkUrl", UpdateManifestParser.APK_URL)
            add("releaseNotes", JsonArray().apply { notes.readLines().filter(String::isNotBlank).forEach(::add) })
        }.toString()
    }

    private fun versionName(manifest: ByteBuffer): String {
        val parser = AndroidBinXmlParser(manifest)
        // The first element is <manifest>, which carries android:versionName.
        while (parser.eventType != AndroidBinXmlParser.EVENT_START_ELEMENT) parser.next()
        return parser.getAttributeStringValue((0 until parser.attributeCount).first { parser.getAttributeName(it) == "versionName" })
    }

    override fun close() = server.stop(0)
}
