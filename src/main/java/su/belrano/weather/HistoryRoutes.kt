/*
 * Maps a parameter id to the web page that shows its history, or returns null when no page
 * matches.
 */
package su.belrano.weather

object HistoryRoutes {
    private val historyParameters = setOf(
        "temp_out", "humidity_out", "pressure_hpa", "pressure_mmhg", "wind_avg_ms",
        "wind_gust_ms", "wind_direction", "rain_1h", "rain_24h", "rain_rate", "rain_event",
        "uv_index", "dew_point", "feels_like", "heat_index", "light_klux", "temp_in",
        "humidity_in", "uptime_min"
    )

    fun url(id: String): String? {
        // Prefix rules match any suffix, for example any id starting with radiation.
        if (id.startsWith("hydrology.")) return "https://weather.example/hydrology/index.php"
        if (id.startsWith("radiation.")) return "https://weather.example/rad.php?period=7d"
        if (id == "temp.temp") return "https://weather.example/temp.php"
        if (id == "temp.hum") return "https://weather.example/hum.php"
        if (id == "temp.press") return "https://weather.example/press.php"
        if (id == "wind.speed" || id == "wind.direct") return "https://weather.example/wind.php"
        // meteochina. ids map only when their suffix is listed, so meteochina.rain_24h gives the
        // history page with param=rain_24h and the period set to 7d, while meteochina.foo gives
        // null.
        if (id.startsWith("meteochina.") && historyParameters.contains(id.removePrefix("meteochina")
                .removePrefix(".")))
            return "https://weather.example/history.php?param=" +
                id.removePrefix("meteochina.") + "&period=7d"
        return null
    }
}
