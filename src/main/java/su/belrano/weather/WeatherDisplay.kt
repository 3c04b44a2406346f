/*
 * Turns parsed weather parameters into Russian display strings and decides whether it is day or
 * night. Missing or unavailable values become "Нет данных" or "—". The day/night check trusts a
 * fresh light sensor reading first, then falls back to sunrise and sunset times compared against
 * the current time at the snapshot's offset. It keeps no state.
 */
package su.belrano.weather

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object WeatherDisplay {
    private val ru = Locale.forLanguageTag("ru-RU")

    /**
     * Whole doubles lose their fraction, so 12.0 becomes "12". Other doubles use toString with '.'
     * swapped for ',', so 3.5 becomes "3,5".
     */
    fun number(value: Any?): String = when (value) {
        null -> "Нет данных"
        is Double -> if (value == value.toLong().toDouble()) value.toLong().toString() else "%s".format(ru, value).replace('.', ',')
        else -> value.toString()
    }

    fun reading(p: WeatherParameter?): String {
        if (p?.value == null || p.status == "unavailable") return "Нет данных"
        // Daylight durations are seconds, so 45900 becomes "12 ч 45 мин".
        if (p.id in setOf("daylight.duration", "daylight.night") && p.value is Double && p.value >= 0) {
            val total = p.value.toLong()
            return "${total / 3600} ч ${(total % 3600) / 60} мин"
        }
        // Blank parts are dropped, which avoids a trailing space when there is no unit.
        return listOf(number(p.value), p.unit.orEmpty()).filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * The sign is always shown, and the ru locale gives a comma: 5.0 becomes "+5,0 °C".
     */
    fun temperature(p: WeatherParameter?): String =
        if (p?.value is Double && p.status != "unavailable") "%+.1f °C".format(ru, p.value) else "—"

    fun pressure(p: WeatherParameter?): String =
        if (p?.value is Double && p.status != "unavailable") "%.1f %s".format(ru, p.value, p.unit.orEmpty()).trim() else "—"

    fun status(p: WeatherParameter): String = when (p.status) {
        "fresh" -> "Актуально"
        "stale" -> "Устарело"
        else -> "Нет данных"
    }

    /**
     * Returns null whenever the data cannot settle day or night.
     */
    fun day(snapshot: WeatherSnapshot?, now: Instant = Instant.now()): String? {
        if (snapshot == null) return null
        val p = snapshot.parameters.associateBy { it.id }
        val light = p["meteochina.light_klux"]
        if (light != null && light.status == "fresh" && light.value is Double && light.value >= 0) {
            return if (light.value > 0) "День" else "Ночь"
        }
        // A light sensor that is present but stale or invalid gives null rather than falling back
        // to sunrise times.
        if (light != null) return null
        val start = p["daylight.start"]
        val end = p["daylight.end"]
        if (start == null || end == null || start.status != "fresh" || end.status != "fresh" || start.periodDate == null || start.periodDate != end.periodDate) return null
        return try {
            val local = now.atOffset(OffsetDateTime.parse(snapshot.generatedAt).offset)
            // The sunrise and sunset period must be the day before the current local date at the
            // snapshot's offset. A bad offset or a non-string time lands in the catch and gives
            // null.
            if (LocalDate.parse(start.periodDate) != local.toLocalDate().minusDays(1)) return null
            val sunrise = LocalTime.parse(start.value as String)
            val sunset = LocalTime.parse(end.value as String)
            if (!sunrise.isBefore(sunset)) return null
            // The range is half-open, so the sunset minute itself counts as night.
            if (local.toLocalTime() in sunrise..<sunset) "День" else "Ночь"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Formats in the value's own offset, and any parse failure gives the fallback.
     */
    fun date(value: String): String = try {
        OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd.MM в HH:mm"))
    } catch (_: Exception) {
        "нет данных"
    }
}
