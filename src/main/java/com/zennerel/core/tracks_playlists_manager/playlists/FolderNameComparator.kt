package com.zennerel.core.tracks_playlists_manager.playlists

import com.zennerel.model.Playlist
import java.util.Comparator

// Orders playlists by folderPlaylistOrAlbumName, a missing name sorts first
class FolderNameComparator : Comparator<Playlist> {
    /**
     * compareValues orders a null name before any non-null name.
     */
    override fun compare(o1: Playlist, o2: Playlist): Int {
        return compareValues(
            o1.folderPlaylistOrAlbumName,
            o2.folderPlaylistOrAlbumName
        )
    }
}
