package com.zennerel.core.artist_track_info_puller.models

/**
 * Data class representing an artist's top track.
 *
 * @property topTrackTitle Title of the top track.
 * @property topTrackPlaycounts Playcounts of the top track.
 * @property topTrackListeners Listeners of the top track.
 */
data class ArtistDetailsTopTrack(
    var topTrackTitle: String = "",
    var topTrackPlaycounts: String = "",
    var topTrackListeners: String = ""
)
