/*
 * Holds one parsed feed: its generation time and parameter list.
 */
package su.belrano.weather

data class WeatherSnapshot(val generatedAt: String, val parameters: List<WeatherParameter>)
