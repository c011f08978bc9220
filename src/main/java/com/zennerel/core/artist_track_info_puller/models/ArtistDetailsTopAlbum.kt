package com.zennerel.core.artist_track_info_puller.models

/**
 * Data class representing an artist's top album.
 *
 * @property topAlbumName Name of the top album.
 * @property topAlbumPlaycounts Playcounts of the top album.
 * @property topAlbumArtworkUrl URL of the top album's artwork.
 */
data class ArtistDetailsTopAlbum(
    var topAlbumName: String = "",
    var topAlbumPlaycounts: String = "",
    var topAlbumArtworkUrl: String = ""
)
