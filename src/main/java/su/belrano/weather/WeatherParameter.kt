/*
 * One reading of a snapshot. As WeatherJson builds it, value is null, a String or a Double.
 */
package su.belrano.weather

data class WeatherParameter(
    val id: String,
    val name: String,
    val category: String?,
    val value: Any?,
    val unit: String?,
    val observedAt: String?,
    val status: String,
    val periodDate: String?,
)
