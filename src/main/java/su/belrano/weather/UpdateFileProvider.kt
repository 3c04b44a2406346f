/*
 * Serves the downloaded update APK from the cache directory to other apps for reading only. Only
 * one path is accepted, and the file is opened read-only on request. query returns the display
 * name and the current file size. Every write operation is refused.
 */
package su.belrano.weather

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class UpdateFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File {
        // Any other path throws IllegalArgumentException, so no other cache file can be reached.
        require(uri.path == "/weather-update.apk")
        return File(requireNotNull(context).cacheDir, "weather-update.apk")
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Write modes are refused.
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // When the caller gives no projection, the name and size columns are returned.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> "weather-app.apk"
                    // The size is read from the file at query time; a missing file gives 0.
                    OpenableColumns.SIZE -> file(uri).length()
                    else -> null
                }
            })
        }
    }

    /**
     * Clients can't add, remove or change files through this provider.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
