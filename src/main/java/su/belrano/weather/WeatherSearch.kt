/*
 * Blank queries match all; otherwise the trimmed query is a case-insensitive substring.
 */
package su.belrano.weather

object WeatherSearch { fun matches(name: String, query: String) = query.isBlank() || name.contains(query.trim(), true) }
