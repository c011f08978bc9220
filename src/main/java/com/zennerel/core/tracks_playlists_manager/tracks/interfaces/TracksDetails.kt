/*
 * Declares lookups over a track collection by integer id, MediaStore id or file path. Album,
 * artist and title may return null, while path and duration are non-null, and a random or
 * external-file track may be absent.
 */
package com.zennerel.core.tracks_playlists_manager.tracks.interfaces

import com.zennerel.model.Track

import java.util.ArrayList

interface TracksDetails {
    fun getAlbumOfTrack(id: Int): String?
    fun getArtistOfTrack(id: Int): String?
    fun getTitleOfTrack(id: Int): String?
    fun getPathOfTrack(id: Int): String
    fun getDurationOfTrack(id: Int): String
    fun getAllTracks(): ArrayList<Track>
    fun getIndexOfTrackByPath(trackPath: String): Int
    fun getFilteredIndexOfTrackByPath(trackPath: String): Int
    fun getTrackByMediaStoreId(id: Long): Track?
    fun getRandomTrackToPlay(): Track?
    fun getTrackForExternalAudioFile(externalAudioFilePath: String): Track?
}
