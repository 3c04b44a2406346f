/*
 * Keeps widget weather state in the "weather" shared preferences: raw snapshot JSON, fetch time,
 * offline flag, last error class and one JSON id list per widget. Every accessor synchronizes on
 * the object, while refresh serializes network fetches on its own lock. Success stores the parsed
 * response and prunes each widget's selection to the new ids; failure only marks offline and
 * records the error, leaving the old snapshot readable.
 */
package su.belrano.weather

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

object WeatherStore {
    private const val URL_STRING = "https://weather.example/api/weather.json"
    private val refreshLock = Any()
    private fun prefs(c: Context) = c.getSharedPreferences("weather", Context.MODE_PRIVATE)
    private fun key(id: Int) = "selection_$id"
    /**
     * Missing or corrupt selection data reads as an empty list.
     */
    @Synchronized fun selected(c: Context, id: Int): List<String> = try {
        JSONArray(prefs(c).getString(key(id), "[]") ?: "[]")
            .let { a -> List(a.length()) { i -> a.getString(i) } }
    } catch (e: Exception) {
        emptyList()
    }
    @Synchronized fun snapshot(c: Context): WeatherSnapshot? = try {
        prefs(c).getString("snapshot", null)?.let(WeatherJson::parse)
    } catch (e: Exception) {
        null
    }
    /**
     * Defaults to true, so before the first successful fetch the data counts as offline.
     */
    @Synchronized fun isOffline(c: Context) = prefs(c).getBoolean("offline", true)
    @Synchronized fun lastError(c: Context): String? = prefs(c).getString("last_error", null)
    @Synchronized fun fetchedAt(c: Context): Long = prefs(c).getLong("fetched_at", 0L)
    @Synchronized fun saveSelection(c: Context, id: Int, ids: List<String>): List<String> {
        val known = snapshot(c)?.parameters?.map { it.id }?.toSet().orEmpty()
        // Keeps first occurrences and drops ids not in the cached snapshot; with no snapshot
        // nothing survives. E.g. [a, b, a, z] with known {a, b} saves [a, b].
        val normalized = ids.distinct().filter(known::contains)
        prefs(c).edit().putString(key(id), JSONArray(normalized).toString()).apply()
        return normalized
    }
    @Synchronized fun remove(c: Context, id: Int) { prefs(c).edit().remove(key(id)).apply() }

    @Synchronized private fun accept(c: Context, raw: String, snapshot: WeatherSnapshot) {
        val editor = prefs(c).edit()
            .putString("snapshot", raw)
            .putLong("fetched_at", Instant.now().toEpochMilli())
            .putBoolean("offline", false)
            .remove("last_error")
        val known = snapshot.parameters.map { it.id }.toSet()
        val manager = AppWidgetManager.getInstance(c)
        // Drop selections that no longer exist in the new snapshot.
        manager.getAppWidgetIds(ComponentName(c, WeatherWidgetProvider::class.java)).forEach { widgetId ->
            val normalized = selected(c, widgetId).filter(known::contains)
            editor.putString(key(widgetId), JSONArray(normalized).toString())
        }
        editor.apply()
    }

    @Synchronized private fun failed(c: Context, error: Throwable) {
        prefs(c).edit()
            .putBoolean("offline", true)
            .putString("last_error", error.javaClass.simpleName.take(80))
            .apply()
    }

    fun refresh(c: Context): Result<WeatherSnapshot> {
        synchronized(refreshLock) {
        return runCatching {
            // A weather.url system property overrides the built-in endpoint.
            val connection = URL(System.getProperty("weather.url") ?: URL_STRING).openConnection() as HttpURLConnection
            try {
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                connection.useCaches = false
                require(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
                val raw = connection.inputStream.bufferedReader().use { r ->
                    buildString {
                        val buffer = CharArray(8_192)
                        while (true) {
                            val n = r.read(buffer)
                            if (n < 0) break
                            append(buffer, 0, n)
                            // Passing 2,000,000 characters throws, which runCatching turns into a
                            // failure.
                            require(length <= 2_000_000)
                        }
                    }
                }
                // accept runs only after parsing succeeds, so a malformed body keeps the previous
                // snapshot.
                WeatherJson.parse(raw).also { accept(c, raw, it) }
            } finally {
                connection.disconnect()
            }
        }.onFailure { failed(c, it) }
        }
    }
}
