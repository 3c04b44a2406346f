/*
 * Tests the pure weather rules without Android. These are parsing of the version-1 document,
 * formatting of readings and dates, day or night from light or sunrise and sunset, search
 * matching, history links, and reconciling a saved selection with a new snapshot.
 */
package su.belrano.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class WeatherRulesTest {
    /**
     * Uses the id in the first two positions, so a test needs to give only an id, a value and,
     * where it matters, a unit, status or period.
     */
    private fun p(id: String, value: Any?, unit: String? = null, status: String = "fresh", period: String? = null) =
        WeatherParameter(id, id, null, value, unit, null, status, period)

    /**
     * The version goes in unquoted so a test can pass a non-integer such as 1.0, while
     * generated_at is always quoted.
     */
    private fun doc(parameters: String, version: String = "1", generated: String = "2026-12-16T09:00:00+03:00") =
        """{"version":$version,"generated_at":"$generated","parameters":[$parameters]}"""

    private val temp = """{"id":"temp.temp","name":"Температура","value":-3.5,"status":"fresh"}"""

    @Test fun parseKeepsStringsFiniteNumbersAndNulls() {
        val snapshot = WeatherJson.parse(
            doc("""$temp,{"id":"a","name":"A","value":"07:10","status":"stale","period_date":"2026-12-15"},{"id":"b","name":"B","value":null,"status":"unavailable","category":null}"""),
        )
        assertEquals("2026-12-16T09:00:00+03:00", snapshot.generatedAt)
        // A number stays a Double, a string stays a String and a JSON null stays null.
        assertEquals(listOf(-3.5, "07:10", null), snapshot.parameters.map { it.value })
        assertEquals("2026-12-15", snapshot.parameters[1].periodDate)
    }

    /**
     * Each document must fail: a fractional version, text after the document, a repeated id, an
     * unknown status, a boolean value, 1e999 (which overflows to infinity), an absent value key
     * (unlike value null, which parses), a blank name and an unreadable generated_at.
     */
    @Test fun parseRejectsDocumentsOutsideVersionOne() {
        listOf(
            doc(temp, version = "1.0"),
            doc(temp) + " {}",
            doc("$temp,$temp"),
            doc(temp.replace("fresh", "old")),
            doc(temp.replace("-3.5", "true")),
            doc(temp.replace("-3.5", "1e999")),
            doc(temp.replace(""","value":-3.5""", "")),
            doc(temp.replace("Температура", " ")),
            doc(temp, generated = "yesterday"),
        ).forEach { json -> assertTrue(json, runCatching { WeatherJson.parse(json) }.isFailure) }
    }

    @Test fun readingsShowNumbersUnitsAndDaylightLengths() {
        assertEquals("12 °C", WeatherDisplay.reading(p("t", 12.0, "°C")))
        // A whole number drops its decimals, as 12 shows, while 3.5 keeps one and uses a comma.
        assertEquals("3,5", WeatherDisplay.reading(p("t", 3.5)))
        // daylight.duration is read as seconds: 5400 / 3600 gives 1 h 30 min.
        assertEquals("1 ч 30 мин", WeatherDisplay.reading(p("daylight.duration", 5400.0)))
        assertEquals("Нет данных", WeatherDisplay.reading(p("t", 5.0, status = "unavailable")))
        // Temperature always gets a sign, one decimal and °C, even with no unit, while a
        // non-numeric value gives a dash.
        assertEquals("+3,0 °C", WeatherDisplay.temperature(p("t", 3.0)))
        assertEquals("—", WeatherDisplay.temperature(p("t", "тепло")))
        assertEquals("748,2 мм", WeatherDisplay.pressure(p("t", 748.2, "мм")))
    }

    @Test fun dayComesFromLightElseFromYesterdaysSunriseAndSunset() {
        // 06:00Z is 09:00 at +03:00, and only read that way does it fall between 08:30 and 16:00
        // for the expected День.
        val at = Instant.parse("2026-12-16T06:00:00Z")
        fun day(vararg parameters: WeatherParameter) =
            WeatherDisplay.day(WeatherSnapshot("2026-12-16T10:00:00+03:00", parameters.toList()), at)
        val sunrise = p("daylight.start", "08:30", period = "2026-12-15")
        val sunset = p("daylight.end", "16:00", period = "2026-12-15")
        assertEquals("День", day(p("meteochina.light_klux", 5.0)))
        assertEquals("Ночь", day(p("meteochina.light_klux", 0.0)))
        // Stale light gives null even when sunrise and sunset are present, so it does not fall
        // back to them.
        assertNull(day(p("meteochina.light_klux", 5.0, status = "stale"), sunrise, sunset))
        assertEquals("День", day(sunrise, sunset))
        // A sunset at 09:00 makes the same instant night, so the day ends before its sunset
        // minute.
        assertEquals("Ночь", day(sunrise, sunset.copy(value = "09:00")))
        // Sunrise and sunset dated on the snapshot's own day instead of the day before give no
        // answer.
        assertNull(day(sunrise.copy(periodDate = "2026-12-16"), sunset.copy(periodDate = "2026-12-16")))
    }

    @Test fun datesKeepTheirOwnOffset() {
        // 09:05 is printed at its own +03:00 offset, and text that is not a date gives нет данных.
        assertEquals("16.12 в 09:05", WeatherDisplay.date("2026-12-16T09:05:00+03:00"))
        assertEquals("нет данных", WeatherDisplay.date("скоро"))
    }

    @Test fun searchMatchesTrimmedQueriesIgnoringCase() {
        assertTrue(WeatherSearch.matches("Rainfall", " rain "))
        // A query that is blank after trimming matches everything.
        assertTrue(WeatherSearch.matches("Wind", "  "))
        assertFalse(WeatherSearch.matches("Wind", "rain"))
    }

    @Test fun historyPagesExistForKnownParametersOnly() {
        assertEquals("https://weather.example/hydrology/index.php", HistoryRoutes.url("hydrology.level"))
        assertEquals("https://weather.example/wind.php", HistoryRoutes.url("wind.direct"))
        // The meteochina. prefix is dropped to form the param value, while an id without a route
        // gives null.
        assertEquals("https://weather.example/history.php?param=rain_24h&period=7d", HistoryRoutes.url("meteochina.rain_24h"))
        assertNull(HistoryRoutes.url("meteochina.unknown"))
        assertNull(HistoryRoutes.url("temp.dew"))
    }

    @Test fun reconcileKeepsOfferedIdsOnceWithTheNewValues() {
        // b, gone, a, b reconciles to b, a: unoffered ids go, a repeat keeps its first place, and
        // only selected ids are cached, with the new values.
        val state = SelectionState(listOf("b", "gone", "a", "b"), mapOf("b" to p("b", 1.0)))
        val reconciled = state.reconcile(WeatherSnapshot("2026-12-16T09:00:00+03:00", listOf(p("a", 2.0), p("b", 3.0), p("c", 4.0))))
        assertEquals(listOf("b", "a"), reconciled.selectedIds)
        assertEquals(mapOf("a" to 2.0, "b" to 3.0), reconciled.cachedValues.mapValues { it.value.value })
    }
}
