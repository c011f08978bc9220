/*
 * Builds and holds the app's in-memory playlist lists: three fixed entries, user playlists read
 * from UserPlaylistDatabase, and folder or album playlists grouped from the scanned library. The
 * lists live in the companion object, so every instance shares them. rebuildPlaylists fills the
 * default, user and folder lists, merges them into allPlaylists with durations, then copies each
 * entry into displayedPlaylists. initializeOnce rebuilds only while loaded is false,
 * refreshPlaylistsIfChanged rebuilds when the library track count changed, and clearAll resets the
 * flag. Add and update change both lists in memory, delete also removes the database row, and
 * openPlaylist loads a playlist's tracks into the sorted track list.
 */
package com.zennerel.core.tracks_playlists_manager.playlists

import android.content.Context
import android.util.Log
import com.zennerel.core.local_database.UserPlaylistDatabase
import com.zennerel.core.local_database.models.UserDefinedPlaylistObject
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.model.Playlist
import com.zennerel.model.PlaylistTypeEnum
import com.zennerel.model.Track
import com.zennerel.music_player.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.format.TrackFormatter
import com.zennerel.common.Commons
import app.menu.MenuControls
import app.sort.AlbumSortSettings
import app.tracks.TracksListGenerator
import app.playlist.ui.PlaylistControlsUI
import java.lang.reflect.Type

/**
 * Each instance opens its own UserPlaylistDatabase, but the playlist lists are shared state in the
 * companion object.
 */
class WexPlaylistLoader(private val context: Context) {
    private val tag: String = "WexPlaylistLoader"
    private val database = UserPlaylistDatabase(context)

    companion object {
        // The methods here dereference these lists with !!, so they must stay non-null.
        // allPlaylists is ordered with the three default entries first, then user and folder
        // playlists sorted by name.
        var allPlaylists: ArrayList<Playlist>? = ArrayList()
        var displayedPlaylists: ArrayList<Playlist>? = ArrayList()
        var defaultPlaylists: ArrayList<Playlist>? = ArrayList()
        var userPlaylists: ArrayList<Playlist>? = ArrayList()
        var folderPlaylists: ArrayList<Playlist>? = ArrayList()
        // Set to a copy of the playlist opened last, or to the all-tracks entry after each
        // rebuild.
        var currentPlaylist: Playlist? = null
        var loaded = false


        // Returns the formatted duration only when durationSeconds is positive. For example, a
        // null playlist, a null duration or 0 all give an empty string. A formatting exception is
        // logged and also yields the empty string.
        fun getDurationText(playlist: Playlist?): String {
            if (playlist != null) {
                try {
                    val totalDurationSeconds = playlist.durationSeconds
                    if (totalDurationSeconds != null && totalDurationSeconds > 0) {
                        return TrackFormatter.formatDuration(totalDurationSeconds.toFloat())
                    }
                } catch (e: Exception) {
                    // TODO: somehow fix this!
                    Log.d(
                        "WexPlaylistLoader",
                        "Error while calculating playlist duration!"
                    )
                }
            }

            return ""
        }

        // The lists are emptied in place, so references held elsewhere see them empty. Resetting
        // loaded makes the next initializeOnce rebuild everything.
        fun clearAll() {
            currentPlaylist = null
            allPlaylists!!.clear()
            displayedPlaylists!!.clear()
            defaultPlaylists!!.clear()
            userPlaylists!!.clear()
            folderPlaylists!!.clear()
            loaded = false
        }

        // History and queue are cleared before the sorted list is refilled, so nothing from the
        // previous playlist stays playable. The all-tracks entry is recognized by its name string
        // rather than its type, and gets a fresh copy of the whole library instead of its stored
        // track list.
        fun openPlaylist(context: Context, playlist: Playlist, openMenu: Boolean) {
            PlayedHistoryState.clearTrackHistory()
            TrackQueueState.clearTracksQueue()
            TracksListGenerator.getSortedTracks()!!.clear()
            if (playlist.folderPlaylistOrAlbumName == context.getString(R.string.playlist_all_tracks_my_music)) {
                TracksListGenerator.getSortedTracks()?.addAll(
                    TracksListGenerator.getTracksCopy()
                )
            } else {
                TracksListGenerator.getSortedTracks()?.addAll(
                    ArrayList(playlist.tracks)
                )
            }

            // currentPlaylist keeps a copy rather than the object held in the lists.
            currentPlaylist = playlist.copy()

            if (openMenu) {
                // Passing true asks the menu handler to switch to the tracks view.
                MenuControls.handleMenuItemClick(context, R.id.tracksViewMenu, true)
            }
        }
    }

    /**
     * Folder playlists are added before user ones, the two are sorted together, and the defaults
     * are inserted at index 0 so they keep their own order at the front. For example, defaults
     * [create, import, all], user "Rock" and folder "Jazz" give [create, import, all, Jazz, Rock].
     * The call also sets the album sort option as a side effect.
     */
    private fun mergePlaylists(
        listOfDefaultPlaylists: ArrayList<Playlist>?,
        outputUserPlaylists: ArrayList<Playlist>?,
        outputFolderPlaylists: ArrayList<Playlist>?
    ): ArrayList<Playlist> {
        val allPlaylists = ArrayList<Playlist>()

        allPlaylists.addAll(outputFolderPlaylists!!)
        allPlaylists.addAll(outputUserPlaylists!!)
        AlbumSortSettings.setCurrentSort(AlbumSortSettings.AlbumSortOption.ALBUM_NAME)
        // Sort user and folder playlists by folderPlaylistOrAlbumName, the default ones go first
        if (allPlaylists.size > 1) {
            // The sort is stable, so a folder and a user playlist with equal names keep
            // folder-before-user order, and null names come first.
            allPlaylists.sortWith(FolderNameComparator())
        }

        allPlaylists.addAll(0, listOfDefaultPlaylists!!)

        return allPlaylists
    }

    /**
     * Each track's millisecond duration is divided by 1000 separately, so fractions are lost per
     * track. For example, 1500 ms and 2500 ms sum to 1 + 2 = 3 seconds, not 4. A null duration
     * throws at !!, which is caught, logged, and gives 0.
     */
    private fun computePlaylistTotalDuration(playlist: Playlist?): Long {
        if (playlist == null) {
            return 0
        }

        try {
            var totalDuration: Long = 0
            for (track in playlist.tracks) {
                totalDuration += track.duration!! / 1000
            }
            return totalDuration
        } catch (e: Exception) {
            Log.d(tag, "Error while calculating playlist duration!")
        }

        return 0 // Or null if we don't want to show "0:00"
    }

    /**
     * Writes durationSeconds into each playlist in place and returns the same list.
     */
    private fun computePlaylistsDuration(outputAllPlaylists: ArrayList<Playlist>): ArrayList<Playlist> {
        for (playlist in outputAllPlaylists) {
            playlist.durationSeconds = computePlaylistTotalDuration(playlist)
        }

        return outputAllPlaylists
    }

    /**
     * Returns the first displayed entry whose userDefinedPlaylistId matches, or null.
     */
    private fun findDisplayedPlaylistById(userPlaylistId: Int): Playlist? {
        for (p in displayedPlaylists!!) {
            if (p.userDefinedPlaylistId == userPlaylistId) return p
        }
        return null
    }

    /**
     * Same lookup as findDisplayedPlaylistById, but in allPlaylists.
     */
    private fun findAllPlaylistById(userPlaylistId: Int): Playlist? {
        for (p in allPlaylists!!) {
            if (p.userDefinedPlaylistId == userPlaylistId) return p
        }
        return null
    }

    /**
     * Ids follow list order: the defaults take 0 to 2, user playlists start at the defaults' size,
     * and folder playlists follow. For example, with two user playlists the user ids are 3 and 4,
     * and folder ids start at 5.
     */
    private fun rebuildPlaylists() {
        // Regenerate lists
        defaultPlaylists = createDefaultPlaylists()
        // Relies on createDefaultPlaylists putting the all-tracks entry at index 2, which is also
        // the selected UI index.
        currentPlaylist = defaultPlaylists!![2].copy()
        PlaylistControlsUI.selectedIndex = 2

        userPlaylists = buildUserPlaylists(defaultPlaylists!!.size)
        folderPlaylists =
            buildFolderPlaylists(defaultPlaylists!!.size + userPlaylists!!.size)

        allPlaylists =
            mergePlaylists(defaultPlaylists, userPlaylists, folderPlaylists)
        // Durations are computed after the merge, so the default entries get them too; the
        // all-tracks entry gets the whole library's total.
        allPlaylists = computePlaylistsDuration(allPlaylists!!)
        // The displayed list is refilled, so a rebuild does not add every playlist a second time.
        displayedPlaylists!!.clear()
        for (playlist in allPlaylists!!) {
            // The first using copy to create a new object! And any future copies!
            displayedPlaylists!!.add(playlist.copy())
        }
    }

    /**
     * Parses a JSON array of track paths and resolves each one to its index in the current
     * library; paths that are not found are skipped. idInPlaylist is the position in the JSON
     * list, so skipped paths leave gaps. For example, ["a", "missing", "b"] gives a with 0 and b
     * with 2.
     */
    private fun getTracksFromPlaylist(userDefinedPlaylistsJsonList: String): ArrayList<Track> {
        val tracks: ArrayList<Track> = ArrayList()

        // Let's read the json string using Gson!
        val gson: Gson = Commons.gson
        val type: Type = object : TypeToken<ArrayList<String?>?>() {
        }.type
        val listOfTracksPaths: ArrayList<String> =
            gson.fromJson(userDefinedPlaylistsJsonList, type)

        val currentTracks = TracksListGenerator.getTracksCopy()
        var childTrackIndex: Int
        var copyTrack: Track
        val size = listOfTracksPaths.size
        for (i in 0 until size) {
            val trackPath = listOfTracksPaths[i]
            childTrackIndex = TracksListGenerator.indexOfTrackPath(trackPath)
            // A negative index means the path is not in the library, and the upper check guards
            // against indexing past the copied list.
            if (childTrackIndex >= 0 && childTrackIndex < currentTracks.size) {
                copyTrack = currentTracks[childTrackIndex]
                // Setting idInPlaylist on a copy leaves the library track unchanged.
                copyTrack = copyTrack.copy()
                copyTrack.idInPlaylist = i.toLong()

                // So it is not relative to tracks but to user playlists ids!
                tracks.add(copyTrack)
            }
        }

        return tracks
    }

    /**
     * Builds the playlist in memory only; nothing is written to the database here. The new id is
     * one above the highest playlistId in use; for example, ids 0 to 9 give 10, and an empty list
     * gives 0.
     */
    fun addUserPlaylist(playlist: UserDefinedPlaylistObject): Int {
        // Let's read and parse track!
        val listOfTracks: String = playlist.listOfTracks!!
        val tracks: ArrayList<Track> = getTracksFromPlaylist(listOfTracks)

        var userPlaylist: Playlist?
        // The next id after the highest one in use, so it stays unique after a playlist is deleted.
        val playlistId = (allPlaylists!!.maxOfOrNull { it.playlistId } ?: -1) + 1
        val folderPlaylistOrAlbumName: String? = playlist.name
        val parentFolderOrArtist: String? =
            context.getString(R.string.userDefinedPlaylistConst)
        userPlaylist = Playlist(
            playlistId,
            PlaylistTypeEnum.USER_PLAYLIST,
            folderPlaylistOrAlbumName,
            parentFolderOrArtist,
            tracks.size,
            "",
            tracks,
            0,
            playlist.userDefinedPlaylistId
        )
        val playlistDuration = computePlaylistTotalDuration(userPlaylist)
        userPlaylist.durationSeconds = playlistDuration

        // Insert in the first reserved allPlaylists after default ones!
        allPlaylists!!.add(3, userPlaylist)
        displayedPlaylists!!.add(3, userPlaylist)


        return userPlaylist.playlistId
    }

    /**
     * Creates the fixed entries with ids 0, 1 and 2. The two action entries report size 1 and have
     * no tracks.
     */
    fun createDefaultPlaylists(): ArrayList<Playlist> {
        val playlists: ArrayList<Playlist> = ArrayList()

        playlists.add(
            Playlist(
                0,
                PlaylistTypeEnum.CREATE_NEW_PLAYLIST,
                context.getString(R.string.createNewPlaylist),
                context.getString(R.string.createNewPlaylistSubtitle),
                1,
                "",
                ArrayList(),
                0
            )
        )
        playlists.add(
            Playlist(
                1,
                PlaylistTypeEnum.IMPORT_PLAYLIST_XSPF,
                context.getString(R.string.importPlaylist),
                context.getString(R.string.importPlaylistFormat),
                1,
                "",
                ArrayList(),
                0
            )
        )
        // The size and the track list come from two separate calls to getTracksCopy.
        playlists.add(
            Playlist(
                2,
                PlaylistTypeEnum.ALL_TRACKS_PLAYLIST,
                context.getString(R.string.playlist_all_tracks_my_music),
                context.getString(R.string.playlist_all_tracks),
                TracksListGenerator.getTracksCopy().size,
                "",
                TracksListGenerator.getTracksCopy(),
                0
            )
        )

        return playlists
    }

    /**
     * Groups library tracks by their parent directory, meaning the path text before the last '/'.
     * Names come from the album and artist tags, falling back to the last and second-to-last
     * folder names. Ids are firstPlaylistId plus the number of groups already created, in order of
     * first appearance.
     */
    fun buildFolderPlaylists(firstPlaylistId: Int): ArrayList<Playlist> {
        var folderPlaylistOrAlbumName: String?
        var parentFolderOrArtist: String?

        var currentFolderPlaylist: Playlist?
        var splitFolderPath: List<String>
        var trackFolderPath: String
        val folderPlaylistsByPath: MutableMap<String, Playlist> = HashMap()
        for (track in TracksListGenerator.getTracksCopy()) {
            // Each path needs a '/', because lastIndexOf returns -1 otherwise and substring
            // throws.
            trackFolderPath = track.path
                .substring(0, track.path.lastIndexOf('/'))

            currentFolderPlaylist = folderPlaylistsByPath[trackFolderPath]

            // For example, "/music/Rock/song.mp3" gives folder "/music/Rock" and segments ["",
            // "music", "Rock"], so the fallback name is "Rock" and the fallback parent is "music".
            // A missing artist needs at least two segments here.
            splitFolderPath = trackFolderPath.split('/')

            // If track does not have artist or album, use folder structure!
            // folder path - structure: /parentFolder...rarentN/childFolder/
            // track - structure: /parentFolder/childFolder/track.mp3!
            folderPlaylistOrAlbumName = track.album
            parentFolderOrArtist = track.artist
            if (folderPlaylistOrAlbumName == null) {
                // Sanitize for UI use
                folderPlaylistOrAlbumName =
                    splitFolderPath[splitFolderPath.size - 1].replace("/", "")
            }
            if (parentFolderOrArtist == null) {
                parentFolderOrArtist =
                    splitFolderPath[splitFolderPath.size - 2].replace("/", "")
            }

            // A later track in the same folder increments the size and is appended. If its album
            // or artist pair differs from the stored names, the playlist is renamed after the
            // folder. For example, albums "A" then "B" in one folder produce a playlist named
            // after the folder.
            if (currentFolderPlaylist != null) {
                currentFolderPlaylist.size = currentFolderPlaylist.size!! + 1
                currentFolderPlaylist.tracks.add(track)

                if (currentFolderPlaylist.folderPlaylistOrAlbumName == folderPlaylistOrAlbumName &&
                    currentFolderPlaylist.parentFolderOrArtist == parentFolderOrArtist
                ) {
                    // Just folder related: No need to update rootPath; it is always the same!

                } else {
                    currentFolderPlaylist.folderPlaylistOrAlbumName =
                        splitFolderPath[splitFolderPath.size - 1].replace("/", "")
                    currentFolderPlaylist.parentFolderOrArtist =
                        splitFolderPath[splitFolderPath.size - 2].replace("/", "")
                }

                continue
            }

            // For example, with firstPlaylistId 5, the third distinct folder gets id 7.
            currentFolderPlaylist = Playlist(
                firstPlaylistId + folderPlaylistsByPath.size,
                PlaylistTypeEnum.FOLDER_PLAYLIST,
                folderPlaylistOrAlbumName,
                parentFolderOrArtist,
                1,
                trackFolderPath,
                arrayListOf(track),
                0
            )

            // Use path as the key!
            folderPlaylistsByPath[currentFolderPlaylist.rootPathOfPlaylist] = currentFolderPlaylist
        }

        // A HashMap has no defined iteration order, so this list is not in creation order;
        // mergePlaylists sorts it afterwards.
        val outputFolderPlaylists = ArrayList<Playlist>(
            folderPlaylistsByPath.values
        )

        return outputFolderPlaylists
    }

    /**
     * Creates one playlist per database row, in the order the database returns them, with id
     * firstPlaylistId + i. Durations are left at 0 here, and rebuildPlaylists fills them in later.
     */
    fun buildUserPlaylists(firstPlaylistId: Int): ArrayList<Playlist> {
        // Get playlists from the database!
        val allUserPlaylists = database.allPlaylists

        val outputUserPlaylists: ArrayList<Playlist> = ArrayList()

        var userPlaylist: Playlist

        var tracks: ArrayList<Track>

        // Populate tracks in the list!
        var listOfTracks: String
        var currentUserPlaylist: UserDefinedPlaylistObject
        val size = allUserPlaylists.size
        for (i in 0 until size) {
            currentUserPlaylist = allUserPlaylists[i]

            // Let's read and parse track!
            listOfTracks = currentUserPlaylist.listOfTracks!!
            tracks = getTracksFromPlaylist(listOfTracks)

            userPlaylist = Playlist(
                firstPlaylistId + i,
                PlaylistTypeEnum.USER_PLAYLIST,
                currentUserPlaylist.name,
                context.getString(R.string.userDefinedPlaylistConst),
                tracks.size,
                "",
                tracks,
                0,
                currentUserPlaylist.userDefinedPlaylistId
            )
            outputUserPlaylists.add(userPlaylist)
        }

        return outputUserPlaylists
    }

    /**
     * After the first rebuild this does nothing until clearAll resets loaded.
     */
    fun initializeOnce() {
        // Repopulate all playlists
        if (!loaded) {
            rebuildPlaylists()
            loaded = true
        }
    }

    /**
     * Only the database is closed; the in-memory lists stay unchanged.
     */
    fun clearUserPlaylists() {
        // close database
        database.close()
    }


    /**
     * The id is checked against the database rows first. If no row matches, both in-memory lists
     * are left untouched. Otherwise each list is searched on its own, because after a rebuild they
     * hold different objects.
     */
    fun deleteUserPlaylist(userPlaylistId: Int) {
        // Remove from database
        var playlistToRemove: UserDefinedPlaylistObject? = null

        for (p in database.allPlaylists) {
            if (p.userDefinedPlaylistId == userPlaylistId) {
                playlistToRemove = p
                break
            }
        }

        if (playlistToRemove == null) {
            return
        } else {
            database.deletePlaylist(playlistToRemove)

            // Remove from in-memory lists also
            val plToRemove: Playlist? = findAllPlaylistById(userPlaylistId)
            val plToRemoveDisplayed: Playlist? = findDisplayedPlaylistById(userPlaylistId)

            allPlaylists!!.remove(plToRemove)
            displayedPlaylists!!.remove(plToRemoveDisplayed)
        }
    }

    /**
     * Only the track count is compared, so a library change that keeps the same count does not
     * trigger a rebuild. A rebuild also resets currentPlaylist to the all-tracks entry.
     */
    fun refreshPlaylistsIfChanged() {
        if (TracksListGenerator.getPreviousTrackCount() != TracksListGenerator.getTrackCount()) {
            rebuildPlaylists()
            loaded = true
        } else {
            Log.d(tag, "No new tracks found, no need to recreate playlists!")
        }
    }


    // Keeps the playlistId of the playlist being replaced
    fun updateUserPlaylist(updatePlaylist: UserDefinedPlaylistObject): Int {
        val updatePlaylistId: Int = updatePlaylist.userDefinedPlaylistId
        val plToUpdate = findAllPlaylistById(updatePlaylistId) ?: return -1


        // Create updated playlist object
        val listOfTracks: String = updatePlaylist.listOfTracks!!
        val tracks: ArrayList<Track> = getTracksFromPlaylist(listOfTracks)

        var updatedUserPlaylist: Playlist

        val playlistId: Int =
            plToUpdate.playlistId
        updatedUserPlaylist = Playlist(
            playlistId,
            PlaylistTypeEnum.USER_PLAYLIST,
            updatePlaylist.name,
            context.getString(R.string.userDefinedPlaylistConst),
            tracks.size,
            "",
            tracks,
            0,
            updatePlaylist.userDefinedPlaylistId
        )

        // Compute duration
        val playlistDuration: Long? = computePlaylistTotalDuration(updatedUserPlaylist)
        updatedUserPlaylist.durationSeconds = playlistDuration

        // Replace in allPlaylists and displayedPlaylists, matched by playlistId
        val allIdx: Int =
            allPlaylists!!.indexOfFirst { it.playlistId == playlistId }
        // indexOfFirst returns -1 when there is no match, and in that case the list is left
        // unchanged.
        if (allIdx >= 0 && allIdx < allPlaylists!!.size) {
            allPlaylists!!.removeAt(allIdx)
            allPlaylists!!.add(allIdx, updatedUserPlaylist)
        }


        val dispIdx: Int =
            displayedPlaylists!!.indexOfFirst { it.playlistId == playlistId }
        if (dispIdx >= 0 && dispIdx < displayedPlaylists!!.size) {
            displayedPlaylists!!.removeAt(dispIdx)
            displayedPlaylists!!.add(dispIdx, updatedUserPlaylist)
        }


        return updatedUserPlaylist.playlistId
    }
}
