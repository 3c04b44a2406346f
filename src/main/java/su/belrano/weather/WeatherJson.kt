/*
 * Checks a JSON response and builds a WeatherSnapshot from it. Any deviation throws instead of
 * returning partial data. Size, strict syntax, version, timestamps, statuses and id uniqueness are
 * checked before each parameter is built.
 */
package su.belrano.weather

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.IOException
import java.io.StringReader
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.HashSet

object WeatherJson {
    /**
     * A missing key fails through checkNotNull as IllegalStateException. A value that is not a
     * string, is blank, or is longer than 4096 chars fails as IllegalArgumentException.
     */
    private fun JsonObject.requiredString(key: String): String {
        val element = checkNotNull(this[key]) { "Missing $key" }
        require(element.isJsonPrimitive && element.asJsonPrimitive.isString) { "Invalid $key" }
        return element.asString.also { require(it.isNotBlank() && it.length <= 4096) { "Invalid $key" } }
    }

    /**
     * An absent key or JSON null gives null; an empty string is allowed.
     */
    private fun JsonObject.optionalString(key: String): String? {
        val v = this[key] ?: return null
        if (v.isJsonNull) return null
        require(v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.length <= 4096) { "Invalid $key" }
        return v.asString
    }

    /**
     * The key must exist, but its value may be JSON null. Numbers become finite Doubles, and
     * booleans, arrays and objects are rejected.
     */
    private fun scalar(v: JsonElement?): Any? {
        require(v != null) { "Missing value" }
        return when {
            v.isJsonNull -> null
            v.isJsonPrimitive -> {
                val p = v.asJsonPrimitive
                when {
                    p.isString -> p.asString.also { require(it.length <= 4096) }
                    p.isNumber -> p.asDouble.also { require(it.isFinite()) }
                    else -> error("Invalid value")
                }
            }
            else -> throw IllegalArgumentException("Invalid value")
        }
    }

    @Throws(IOException::class)
    fun parse(json: String): WeatherSnapshot {
        require(json.length <= 2_000_000) { "Response too large" }
        val reader = JsonReader(StringReader(json)).apply { strictness = Strictness.STRICT }
        val root = JsonParser.parseReader(reader)
        // Rejects trailing content after the root and any non-object root.
        require(reader.peek() == JsonToken.END_DOCUMENT && root.isJsonObject) { "Invalid document" }
        val obj = root.asJsonObject
        val version = obj["version"]
        // The version is compared as text, so 1.0 or 1e0 is rejected.
        require(version?.isJsonPrimitive == true && version.asJsonPrimitive.isNumber && version.toString() == "1") { "Unsupported version" }
        val generatedAt = obj.requiredString("generated_at")
        // Parsed only to validate; the original string is kept.
        OffsetDateTime.parse(generatedAt)
        val array = obj["parameters"]
        require(array?.isJsonArray == true && array.asJsonArray.size() <= 10_000) { "Invalid parameters" }
        val ids = HashSet<String>()
        val parameters = array.asJsonArray.map { item ->
            require(item.isJsonObject) { "Invalid parameter" }
            val e = item.asJsonObject
            val id = e.requiredString("id")
            require(ids.add(id)) { "Duplicate id" }
            val status = e.requiredString("status")
            require(status in setOf("fresh", "stale", "unavailable")) { "Invalid status" }
            // Timestamps and the period date are validated but stored as strings.
            val observed = e.optionalString("observed_at")?.also { OffsetDateTime.parse(it) }
            val period = e.optionalString("period_date")?.also { LocalDate.parse(it) }
            WeatherParameter(id, e.requiredString("name"), e.optionalString("category"), scalar(e["value"]), e.optionalString("unit"), observed, status, period)
        }
        return WeatherSnapshot(generatedAt, parameters)
    }
}
