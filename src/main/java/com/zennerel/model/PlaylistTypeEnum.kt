/*
 * Playlist kinds, each carrying a fixed string value beside its enum name.
 */
package com.zennerel.model

enum class PlaylistTypeEnum(val value: String) {
    CREATE_NEW_PLAYLIST("CreateNewPlaylist"),
    IMPORT_PLAYLIST_XSPF("ImportPlaylistXspf"),
    ALL_TRACKS_PLAYLIST("AllTracksPlaylist"),
    USER_PLAYLIST("UserPlaylist"),
    FOLDER_PLAYLIST("FolderPlaylist")
}
