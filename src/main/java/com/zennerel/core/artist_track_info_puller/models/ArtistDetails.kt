package com.zennerel.core.artist_track_info_puller.models

import android.graphics.Bitmap

/**
 * Data class representing artist details.
 *
 * @property track Name of the track.
 * @property artist Name of the artist.
 * @property artistInfo Information about the artist.
 * @property topTracks List of the artist's top tracks.
 * @property topAlbums List of the artist's top albums.
 * @property artworkAsUrl URL of the artist's artwork.
 * @property artworkAsBitmap Bitmap of the artist's artwork; transient, so the JSON cache never holds it.
 */
data class ArtistDetails(
    var track: String = "",
    var artist: String = "",
    var artistInfo: String? = "",
    var topTracks: ArrayList<ArtistDetailsJsonObjects.TopTrack>? = ArrayList(),
    var topAlbums: ArrayList<ArtistDetailsJsonObjects.TopAlbum>? = ArrayList(),
    var artworkAsUrl: String? = "",
    @Transient var artworkAsBitmap: Bitmap? = null
)
