/*
 * Queries the MediaStore for music files on external storage, turns each row into a Track with an
 * estimated bitrate, and keeps the results in companion-object state that every instance shares.
 * loadTracksFromDevice fills that state once, and it is filled again only after onDestroy clears
 * it. The companion answers lookups by list position, path, MediaStore id or
 * parent-directory-plus-file-name, and it also returns random picks from the filtered list.
 */
package com.zennerel.core.tracks_playlists_manager.tracks

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.zennerel.core.tracks_playlists_manager.tracks.interfaces.TracksDetails
import com.zennerel.core.tracks_playlists_manager.tracks.interfaces.TracksLoader
import com.zennerel.model.Track
import java.util.Random

class WexTracksLoader(private val context: Context) : TracksLoader {

    private val tag: String = "TracksListGenerator"

    override fun loadTracksFromDevice() {
        // Because the flag is shared, repeated calls from any instance skip the query until
        // onDestroy resets it.
        if (tracksAreLoaded.not()) {
            val uri: Uri = run {
                // API 29 and later address the external volume by name; older versions use the
                // legacy external content URI.
                if (Build.VERSION.SDK_INT >= 29) return@run MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                return@run MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM
            )
            val selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0"
            val optionsSortSortingTYpe = null
            val cursor: Cursor? =
                context.contentResolver.query(uri, projection, selection, null, optionsSortSortingTYpe)
            // A null cursor makes the loop condition false, so a failed query leaves the list
            // empty but still marks tracks as loaded.
            while (cursor?.moveToNext() == true) {
                // Column indexes follow the projection order above, so any reordering of the
                // projection must be matched here.
                val id = cursor.getLong(0)
                val title = cursor.getString(1)
                val path = cursor.getString(2)
                val duration = cursor.getInt(3)
                val size = cursor.getLong(4)
                val artist = cursor.getString(5)
                val album = cursor.getString(6)
                val bitrate: Long = getBitrate(duration, size)
                tracks.add(
                    Track(
                        id,
                        title,
                        path,
                        duration,
                        artist,
                        album,
                        null,
                        "N/A",
                        "N/A",
                        bitrate
                    )
                )
            }
            cursor?.close()
            // The filtered list starts as a separate copy, so later changes to it do not alter the
            // full list.
            tracksFiltered = ArrayList(tracks)
            totalTracks = tracks.size
            tracksAreLoaded = true
        }
    }


    /**
     * Estimates kilobits per second from size in bytes and duration in milliseconds, using integer
     * division at each step. Example: 9,830,400 bytes over 240,000 ms gives 9,600 KB / 240 s = 40,
     * and 40 × 8 = 320.
     */
    private fun getBitrate(duration: Int, size: Long): Long {
        // Durations under one second would make the per-second divisor zero
        if (duration / 1000 == 0) return 0
        return ((size / 1024 / (duration / 1000) * 8))
    }

    override fun onDestroy() {
        Companion.onDestroy()
    }

    /**
     * Companion state lives as long as the process, so every WexTracksLoader and every
     * TracksDetails caller sees the same lists and flags.
     */
    companion object : TracksDetails {
        private var tracks: ArrayList<Track> = ArrayList()
        var tracksFiltered: ArrayList<Track>? = ArrayList()
        var totalTracks = 0
        var tracksAreLoaded = false

        /**
         * Returns a new list holding the same Track objects, so callers can reorder it without
         * touching the stored list.
         */
        override fun getAllTracks(): ArrayList<Track> = ArrayList(this.tracks)

        override fun getRandomTrackToPlay() = run {
            when {
                // Picks uniformly from the filtered list; the result is null when that list is
                // null or empty.
                tracksFiltered != null && tracksFiltered!!.isNotEmpty() -> {
                    Random().run {
                        val randomizedNumber = this.nextInt(tracksFiltered!!.size)
                        tracksFiltered!![randomizedNumber]
                    }
                }
                else -> null
            }
        }

        /**
         * The id here is a position in the full list, not a MediaStore id; a position out of range
         * throws IndexOutOfBoundsException.
         */
        override fun getDurationOfTrack(id: Int) =
            when (tracks[id].duration != null) {
                true -> tracks[id].duration.toString()
                else -> "0"
            }


        override fun getArtistOfTrack(id: Int) = tracks[id].artist

        override fun getAlbumOfTrack(id: Int) = tracks[id].album

        override fun getTitleOfTrack(id: Int) = tracks[id].title

        override fun getPathOfTrack(id: Int) = tracks[id].path

        override fun getIndexOfTrackByPath(trackPath: String) =
            findTrackIndexInList(trackPath, this.tracks)

        /**
         * Searches the filtered list, so for the same path the index may differ from the one
         * getIndexOfTrackByPath returns.
         */
        override fun getFilteredIndexOfTrackByPath(trackPath: String) =
            findTrackIndexInList(trackPath, this.tracksFiltered!!)

        /**
         * Matches only on the last two path segments, the file name and its parent directory, so
         * the same file under a different storage root still resolves. Example:
         * /storage/abcd/Music/Jazz/a.wav matches /sdcard/Music/Jazz/a.wav. A path without any
         * slash throws IndexOutOfBoundsException.
         */
        override fun getTrackForExternalAudioFile(externalAudioFilePath: String): Track? {
            tracks.forEach {
                val trackPathSplitedByBackSlash =
                    it.path.split("/")  //example:  [0]sdcard, [1]external_sd, [2]Music, [3]CompilationWAV, [4]Oscar Peterson - Night Train.wav
                val trackFileNameWithExtensionTag = trackPathSplitedByBackSlash[trackPathSplitedByBackSlash.size - 1]
                val trackDirectoryName = trackPathSplitedByBackSlash[trackPathSplitedByBackSlash.size - 2]
                val externalAudioFilePathSplitedByBackSlash = externalAudioFilePath.split("/")  //exemple:  [0]sdcard, [1]external_sd, [2]Music, [3]CompilationWAV, [4]Oscar Peterson - Night Train.wav
                val externalAudioTrackFileNameWithExtensionTag = externalAudioFilePathSplitedByBackSlash[externalAudioFilePathSplitedByBackSlash.size - 1]
                val externalAudioTrackDirectoryName = externalAudioFilePathSplitedByBackSlash[externalAudioFilePathSplitedByBackSlash.size - 2]
                if (trackFileNameWithExtensionTag == externalAudioTrackFileNameWithExtensionTag &&
                    trackDirectoryName == externalAudioTrackDirectoryName
                ) {
                    // Returns the first matching track in list order.
                    return tracks[this.tracks.indexOf(it)]
                }
            }
            return null
        }

        override fun getTrackByMediaStoreId(id: Long) =
            this.tracks.firstOrNull { id == it.id }

        /**
         * Uses exact string comparison; -1 means no track has that path.
         */
        private fun findTrackIndexInList(trackPath: String, tracksList: ArrayList<Track>) =
            when (val trackIndex = tracksList.indexOfFirst { trackPath == it.path }) {
                -1 -> -1
                else -> trackIndex
            }

        /**
         * Clears the lists in place and resets the flag, so the next loadTracksFromDevice queries
         * the MediaStore again.
         */
        fun onDestroy() {
            tracks.clear()
            tracksFiltered!!.clear()
            totalTracks = 0
            tracksAreLoaded = false
        }
    }
}
