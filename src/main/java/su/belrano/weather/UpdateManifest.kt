/*
 * Describes an update release; the download is checked against its size, hash and version.
 */
package su.belrano.weather

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val publishedAt: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val notes: List<String>,
)
