package com.zennerel.common.file_path

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.zennerel.model.Playlist
import com.zennerel.model.Track
import java.io.File

class FilePath {

    companion object {
        private const val tag = "ContentPath"

        /** Loop all playlists to find the track
         * Returns the image contentUri of its playlist if existing, else an empty string*/
        fun findImagePathForTrackInPlaylists(
            context: Context,
            currentTrack: Track?,
            playlists: ArrayList<Playlist>
        ): String {
            // The first playlist that holds a track with the same id wins. A null track matches
            // nothing, so the result is then "".
            for (playlist in playlists) {
                if (playlist.tracks.any {
                        currentTrack != null && it.id == currentTrack.id
                    }) {
                    // A missing image file or a failed lookup gives null here, which is returned
                    // as "".
                    val contentUri = getImageContentUri(context, File(findFirstImagePath(playlist.rootPathOfPlaylist)))
                    return contentUri?.toString() ?: ""
                }
            }
            return ""
        }


        /** Resolve a content or file Uri to a file system path; the Uri's own path when no file is found. */
        fun resolvePath(context: Context, uri: Uri): String {
            if (uri.scheme == "content") {
                try {
                    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.getString(0).isNullOrEmpty()) return cursor.getString(0)
                    }
                } catch (e: Exception) {
                    Log.d(tag, "No data column for uri: $uri", e)
                }
                // A document picked on the primary storage is named "primary:<relative path>".
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    val parts = DocumentsContract.getDocumentId(uri).split(":")
                    if (parts.size == 2 && parts[0] == "primary") return Environment.getExternalStorageDirectory().path + "/" + parts[1]
                }
                // Any other content is copied into the cache folder under its display name, so it
                // can be read as a file.
                try {
                    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "imported"
                    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0)
                    }
                    val copy = File(context.cacheDir, name)
                    context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
                    if (copy.exists()) return copy.absolutePath
                } catch (e: Exception) {
                    Log.d(tag, "Could not copy uri: $uri", e)
                }
            }
            return uri.path ?: uri.toString()
        }
        /** Same search by the track's id; "" when no playlist holds it or its folder has no image. */
        fun findImagePathForTrackInPlaylists(context: Context, trackId: Long, playlists: ArrayList<Playlist>): String {
            val playlist = playlists.firstOrNull { p -> p.tracks.any { it.id == trackId } } ?: return ""
            return getImageContentUri(context, File(findFirstImagePath(playlist.rootPathOfPlaylist)))?.toString() ?: ""
        }

        /** Path of the first image file (by name) in the folder, or "" when it holds none. */
        fun findFirstImagePath(folderPath: String): String {
            val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
            val images = File(folderPath).listFiles()?.filter { it.isFile && it.extension.lowercase() in imageExtensions }
            return images?.minByOrNull { it.name }?.absolutePath ?: ""
        }

        /** "android.resource://" uri string of a drawable of this app. */
        fun getDrawableUriString(context: Context, drawableId: Int): String {
            return "android.resource://${context.packageName}/$drawableId"
        }

        /** Get the image contentUri for an image by file. */
        fun getImageContentUri(context: Context, imageFile: File): Uri? {
            var contentUri: Uri? = null
            try {
                // A file that does not exist is never queried and yields null.
                if (imageFile.exists()) {
                    // The DATA column lookup runs first. The RELATIVE_PATH lookup runs only when
                    // it finds no row.
                    contentUri = getContentUriByData(context, imageFile)
                    if (contentUri == null) {
                        contentUri = getContentUriByRelativePathAndDisplayName(
                            context, imageFile
                        )
                    }
                }
            } catch (e: Exception) {
                // Any failure during either query is logged and turns into a null result.
                Log.d(tag, "Failed to get the contentUri for image!", e)
            }
            return contentUri
        }

        /** Search for image file by data path */
        private fun getContentUriByData(context: Context, file: File): Uri? {
            var contentUri: Uri? = null
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ",
                arrayOf(file.absolutePath), null
            )
            // Only the first matching row is used. Its id is appended to the external images
            // collection URI.
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                contentUri =
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
            }
            cursor?.close()
            return contentUri
        }

        /** Search for image file by specified RELATIVE_PATH and DISPLAY_NAME */
        private fun getContentUriByRelativePathAndDisplayName(
            context: Context, file: File
        ): Uri? {
            var contentUri: Uri? = null
            val parentPath = file.parent
            // The RELATIVE_PATH column exists only from Android Q, so older versions and files
            // without a parent return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && parentPath != null) {
                val displayName = file.name
                val divider = "/"
                // The trailing divider matches the slash-terminated form of RELATIVE_PATH values.
                var parentRelPath = "$parentPath$divider"
                // Relative path starts right after the first "/0/" of the parent path
                var indEnd = parentRelPath.indexOf(divider + 0, ignoreCase = true) + 2
                indEnd += 1
                // For "/storage/emulated/0/Pictures/" the index is 17 + 2 + 1 = 20, leaving
                // "Pictures/".
                parentRelPath = parentRelPath.subSequence(indEnd, parentRelPath.length).toString()
                val projection = arrayOf(
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH
                )
                val selection =
                    MediaStore.Images.Media.RELATIVE_PATH + "= ? AND " + MediaStore.Images.Media.DISPLAY_NAME + "= ?"
                // Both values are bound to the ? placeholders, so no quoting is needed.
                val selectionArgs = arrayOf(parentRelPath, displayName)
                val cursor = context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                    contentUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()
                    )
                }
                cursor?.close()
            }
            return contentUri
        }
    }
}
