/*
 * Serves update APKs from the app cache's "updates" folder as read-only content. resolveApkFile
 * turns a URI into an existing file there. query returns that file's name and size, openFile gives
 * a read-only descriptor, and insert, update and delete change nothing.
 */
package com.altano.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ApkUpdateFileProvider : ContentProvider() {
    private fun resolveApkFile(uri: Uri): File? {
        val ctx = context ?: return null
        val name = uri.lastPathSegment ?: return null
        // Names must end in ".apk" and contain no ".." or "/", so lookups stay inside the updates
        // folder. Any rejected or missing file gives null, which query returns as a null cursor.
        if (!name.endsWith(".apk") || name.contains("..") || name.contains("/")) return null

        val updatesDir = File(ctx.cacheDir, "updates")
        val file = File(updatesDir, name)
        return if (file.exists() && file.isFile) file else null
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val file = resolveApkFile(uri) ?: return null
        // A null projection defaults to display name and size. Any other requested column gets a
        // null value in the single row.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val row = cols.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray<Any?>()
        return MatrixCursor(cols, 1).apply { addRow(row) }
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The requested mode is ignored. The descriptor is always read-only, and a missing or
        // rejected file becomes FileNotFoundException.
        val file = resolveApkFile(uri) ?: throw FileNotFoundException("Update APK not found")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
