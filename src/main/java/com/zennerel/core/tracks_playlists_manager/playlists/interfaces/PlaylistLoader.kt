/*
 * Contract for loading, querying and editing playlists in three groups (default, user-defined and
 * folder-based), with lookup and removal by name and teardown through onDestroy.
 */
package com.zennerel.core.tracks_playlists_manager.playlists.interfaces

import com.zennerel.core.local_database.models.UserDefinedPlaylistObject
import com.zennerel.model.Playlist

interface PlaylistLoader {
    fun loadAllPlaylists()

    fun updateUserDefinedPlaylists()

    fun getDefaultPlaylistsItems(): ArrayList<Playlist>

    fun getUserDefinedPlaylists(): ArrayList<Playlist>

    fun getFoldersPlaylists(): ArrayList<Playlist>

    fun getPlaylistByName(playlistName: String): Playlist?

    fun addPlaylist(playlist: UserDefinedPlaylistObject)

    fun removePlaylist(playlistName: String)

    fun onDestroy()
}
