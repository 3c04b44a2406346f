/*
 * Tests the update rules with JUnit. UpdateCheckPolicy decides from version codes and elapsed
 * milliseconds whether an update is offered, due or announced. UpdateManifestParser must accept
 * exactly one well-formed document and refuse every variant built from it.
 */
package su.belrano.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val sha = "0123456789abcdef".repeat(4)
    /**
     * Values are raw JSON text, so strings carry their own quotes and a variant can swap in a
     * number or a wrong type.
     */
    private val valid = mapOf(
        "schema" to "1",
        "packageName" to "\"su.belrano.weather\"",
        "versionCode" to "2",
        "versionName" to "\"2.0\"",
        "publishedAt" to "\"2026-12-16T09:00:00Z\"",
        "sha256" to "\"$sha\"",
        "sizeBytes" to "1000",
        "minSdk" to "28",
        "mandatory" to "false",
        "apkUrl" to "\"${UpdateManifestParser.APK_URL}\"",
        "releaseNotes" to "[\"Новое\"]",
    )

    /**
     * Joins the entries in map order without escaping, so each value lands in the object exactly
     * as written.
     */
    private fun json(fields: Map<String, String>) = fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    @Test fun policyOffersOnlyNewerVersionsOnceADay() {
        assertTrue(UpdateCheckPolicy.available(3, 2))
        assertFalse(UpdateCheckPolicy.available(2, 2))
        // 86_400_000 ms is one day, so one millisecond short of it is not yet due.
        assertFalse(UpdateCheckPolicy.due(86_399_999, 0))
        assertTrue(UpdateCheckPolicy.due(86_400_000, 0))
        assertTrue(UpdateCheckPolicy.shouldNotify(3, 2, 0, 0))
        // Passing the offered code 3 as either of the last two arguments suppresses the notice.
        assertFalse(UpdateCheckPolicy.shouldNotify(3, 2, 3, 0))
        assertFalse(UpdateCheckPolicy.shouldNotify(3, 2, 0, 3))
        assertFalse(UpdateCheckPolicy.shouldNotify(2, 2, 0, 0))
    }

    @Test fun parserReadsACompleteDocument() {
        // Only seven fields reach UpdateManifest, and with 35 as the second argument minSdk 28 is
        // accepted.
        assertEquals(
            UpdateManifest(2, "2.0", "2026-12-16T09:00:00Z", sha, 1000, 28, listOf("Новое")),
            UpdateManifestParser.parse(json(valid), 35),
        )
    }

    /**
     * Each variant must throw: a missing or extra field, another apkUrl or package, minSdk 36
     * above 35, uppercase hex, a fractional versionCode, one byte over MAX_APK, 31 notes, a
     * repeated key, or text after the object.
     */
    @Test fun parserRefusesAnyOtherDocument() {
        (
            listOf(
                valid - "mandatory",
                valid + ("extra" to "1"),
                valid + ("apkUrl" to "\"https://elsewhere.example/weather.apk\""),
                valid + ("packageName" to "\"su.belrano.other\""),
                valid + ("minSdk" to "36"),
                valid + ("sha256" to "\"${sha.uppercase()}\""),
                valid + ("versionCode" to "2.0"),
                valid + ("sizeBytes" to "${UpdateManifestParser.MAX_APK + 1}"),
                valid + ("releaseNotes" to List(31) { "\"n\"" }.joinToString(",", "[", "]")),
            ).map(::json) + json(valid).replace("}", ",\"schema\":1}") + (json(valid) + "{}")
        ).forEach { assertTrue(it, runCatching { UpdateManifestParser.parse(it, 35) }.isFailure) }
    }
}
