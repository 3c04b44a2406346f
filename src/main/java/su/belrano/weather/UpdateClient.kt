/*
 * Fetches an update description and downloads the matching APK into the app cache, checking it
 * before returning it. manifest() reads a small JSON body and hands it to UpdateManifestParser
 * together with the device SDK level. download() needs that UpdateManifest, because its size,
 * SHA-256 and versionCode are what the file is checked against. The file is kept only if its
 * length, hash, package name, version and signing certificates all match; otherwise it is deleted
 * and the error is rethrown.
 */
package su.belrano.weather

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import kotlin.text.Charsets

object UpdateClient {
    private const val VERSION_URL = "https://updates.example/downloads/weather-app-version.json"
    private const val APK_URL = "https://updates.example/downloads/weather-app.apk"
    private const val MANIFEST_BYTES = 64 * 1024
    private const val APK_BYTES = 100L * 1024 * 1024
    private const val FREE_SPACE_MARGIN = 5L * 1024 * 1024

    fun manifest(): UpdateManifest {
        // A system property, when set, replaces the built-in URL.
        val connection = connection(System.getProperty("updates.version.url") ?: VERSION_URL)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("HTTP ${connection.responseCode}")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4 * 1024)
            connection.inputStream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops reading once the body would pass 64 KiB, so an oversized response
                    // fails instead of filling memory.
                    require(output.size() + read <= MANIFEST_BYTES)
                    output.write(buffer, 0, read)
                }
            }
            // REPORT makes invalid UTF-8 throw instead of being silently replaced.
            val raw = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
            return UpdateManifestParser.parse(raw.toString(), Build.VERSION.SDK_INT)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Serialized because every call writes the same cache file name.
     */
    @Synchronized
    fun download(
        context: Context,
        manifest: UpdateManifest,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ): File {
        val usable = context.cacheDir.usableSpace
        // Example: a 20 MiB update needs more than 25 MiB free in the cache directory.
        if (usable <= manifest.sizeBytes + FREE_SPACE_MARGIN) throw IllegalArgumentException("Недостаточно места")
        val output = File(context.cacheDir, "weather-update.apk")
        // Removes any earlier file so that no leftover bytes stay in the output.
        output.delete()
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = connection(System.getProperty("updates.apk.url") ?: APK_URL)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("HTTP ${connection.responseCode}")
            var total = 0L
            connection.inputStream.use { input ->
                FileOutputStream(output).use { file ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Checked before every read, so cancelling takes effect within one 32 KiB
                        // chunk.
                        if (cancelled()) throw InterruptedException("Отменено")
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Fails as soon as the data goes past the announced size or 100 MiB,
                        // whichever is lower.
                        if (total > manifest.sizeBytes || total > APK_BYTES) throw IllegalArgumentException("Неверный размер")
                        digest.update(buffer, 0, read)
                        file.write(buffer, 0, read)
                        progress(total)
                    }
                }
            }
            // An early end of the stream leaves total below sizeBytes and is rejected here.
            if (cancelled() || total != manifest.sizeBytes) throw IllegalArgumentException("Неверный размер")
            // Writes each byte as two lowercase hex digits, so the comparison below expects a
            // lowercase 64-character string.
            val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (hash != manifest.sha256) throw IllegalArgumentException("Контрольная сумма не совпадает")
            verifyPackage(context, output, manifest)
            return output
        } catch (error: Exception) {
            // Every failure, cancellation included, leaves no partial APK behind.
            output.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun connection(raw: String): HttpURLConnection {
        val connection = URL(raw).openConnection() as HttpURLConnection
        // A 3xx response is not followed and fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        return connection
    }

    // The downloaded APK must be this package, the announced newer version, and signed by the same keys.
    private fun verifyPackage(context: Context, file: File, manifest: UpdateManifest) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IllegalStateException("Некорректный APK")
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        if (archive.packageName != context.packageName || archive.longVersionCode != manifest.versionCode || archive.longVersionCode <= installed.longVersionCode) {
            throw IllegalArgumentException("Неверная версия пакета")
        }
        val archiveSigning = archive.signingInfo ?: throw IllegalStateException("Подпись APK отсутствует")
        val installedSigning = installed.signingInfo ?: throw IllegalStateException("Подпись приложения отсутствует")
        // Byte arrays compare by identity, so certificates are turned into lists to compare them
        // by content.
        val archiveSigners = archiveSigning.apkContentsSigners.map { it.toByteArray().toList() }.toSet()
        val installedSigners = installedSigning.apkContentsSigners.map { it.toByteArray().toList() }.toSet()
        if (archiveSigners.isEmpty() || archiveSigners != installedSigners) throw IllegalArgumentException("Подпись не совпадает")
    }
}
