/*
 * Mutable playlist record: id, kind, optional names, size, root path, tracks, duration, and an
 * optional user playlist id.
 */
package com.zennerel.model

data class Playlist (
 var playlistId: Int,
 var playlistType: PlaylistTypeEnum,
 var folderPlaylistOrAlbumName: String?,
 var parentFolderOrArtist: String?,
 var size: Int?,
 var rootPathOfPlaylist: String,
 var tracks: ArrayList<Track>,
 var durationSeconds: Long?,
 var userDefinedPlaylistId: Int? = null
)
