/*
 * Parses an update manifest from a JSON string under strict rules and either returns an
 * UpdateManifest or throws. A streaming reader pulls each name/value pair into a map keyed by
 * field name, checking each value's token type as it is read. Then the whole map is checked for
 * field count, fixed values and ranges.
 */
package su.belrano.weather

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.time.OffsetDateTime

object UpdateManifestParser {
    const val MANIFEST_URL = "https://downloads.example/weather/weather-version.json"
    const val APK_URL = "https://downloads.example/weather/weather.apk"
    const val MAX_APK = 100L * 1024 * 1024

    fun parse(raw: String, sdk: Int): UpdateManifest {
        // The limit counts encoded bytes, not characters, so 64 KiB (65536 bytes) of Cyrillic text
        // holds about half as many characters.
        require(raw.toByteArray().size <= 64 * 1024)
        val reader = JsonReader(StringReader(raw)).apply { strictness = Strictness.STRICT }
        val fields = mutableMapOf<String, Any>()
        reader.beginObject()
        // Every known field must appear exactly once; anything else is rejected.
        while (reader.hasNext()) {
            val name = reader.nextName()
            // A repeated name fails before its value is read, so it can never overwrite an earlier
            // value.
            require(name !in fields)
            fields[name] = when (name) {
                "schema", "versionCode", "sizeBytes", "minSdk" -> parseInteger(reader)
                "mandatory" -> {
                    require(reader.peek() == JsonToken.BOOLEAN)
                    reader.nextBoolean()
                }
                "packageName", "versionName", "publishedAt", "sha256", "apkUrl" -> parseString(reader)
                "releaseNotes" -> mutableListOf<String>().apply {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Checked before each add, so at most 30 notes are accepted and a 31st
                        // element throws.
                        require(size < 30)
                        add(parseString(reader))
                    }
                    reader.endArray()
                }
                else -> error("Unknown field")
            }
        }
        reader.endObject()
        // Rejects any content after the closing brace of the top-level object.
        require(reader.peek() == JsonToken.END_DOCUMENT)
        // Unknown and duplicate names already throw, so a count of 11 means each known field
        // appeared exactly once. Schema is compared with 1L because parseInteger returns Long.
        require(fields.size == 11 && fields["schema"] == 1L)
        require(fields["packageName"] == "su.belrano.weather")
        require(fields["apkUrl"] == APK_URL)
        val versionCode = fields["versionCode"] as Long
        require(versionCode in 1..2_100_000_000L)
        val sizeBytes = fields["sizeBytes"] as Long
        require(sizeBytes in 1..MAX_APK)
        val minSdk = fields["minSdk"] as Long
        // Rejects manifests needing a newer platform than the device's sdk; on a device below 28
        // every manifest fails.
        require(minSdk in 28..sdk)
        val versionName = fields["versionName"] as String
        require(versionName.isNotBlank() && versionName.length <= 100)
        val publishedAt = fields["publishedAt"] as String
        // Called only to check that the string is an ISO-8601 date-time with offset; the raw
        // string is what gets stored.
        OffsetDateTime.parse(publishedAt)
        val sha256 = fields["sha256"] as String
        // Only lowercase hex is accepted, so an uppercase digest fails.
        require(Regex("[0-9a-f]{64}").matches(sha256))
        @Suppress("UNCHECKED_CAST")
        val notes = fields["releaseNotes"] as List<String>
        require(notes.all { it.isNotBlank() && it.length <= 500 })
        return UpdateManifest(
            versionCode,
            versionName,
            publishedAt,
            sha256,
            sizeBytes,
            minSdk.toInt(),
            notes,
        )
    }

    private fun parseString(reader: JsonReader): String {
        require(reader.peek() == JsonToken.STRING)
        return reader.nextString()
    }

    // Accepts only positive integers of up to ten digits, without sign, fraction or exponent.
    private fun parseInteger(reader: JsonReader): Long {
        require(reader.peek() == JsonToken.NUMBER)
        // For a NUMBER token this returns the literal text, so the regex sees exactly what was
        // written, e.g. "1e3" or "1.0", which then fail.
        val value = reader.nextString()
        require(Regex("[1-9][0-9]{0,9}").matches(value))
        return value.toLong()
    }
}
