/*
 * Declares Gson-mapped data classes whose nesting mirrors JSON replies for an artist's top tracks,
 * top albums, biography, track search matches and track details. Each reply is parsed into its
 * outermost wrapper, such as TopTracks or RawTrackDetails, and then read down through the nested
 * levels.
 */
package com.zennerel.core.artist_track_info_puller.models

import java.util.ArrayList

import com.google.gson.annotations.SerializedName

class ArtistDetailsJsonObjects {
    data class TopTrack(
        var name: String,
        var playcount: String,
        var listeners: String
    )

    data class TopTracks(
        var toptracks: TracksList,
    )

    data class TracksList(
        @SerializedName("track") var tracks: ArrayList<TopTrack>
    )

    data class ArtistBio (
        var artist: Artist,
    )
    data class Artist (
        var name: String = "",
        var bio: Bio
    )

    data class Bio (
        var summary: String = "",
        var content: String = ""
    )

    data class RawTopAlbums(
        var topalbums: TopAlbums
    )

    data class TopAlbums(
        @SerializedName("album") var albums: ArrayList<TopAlbum>
    )

    data class TopAlbum(
        var name: String,
        var playcount: String,
        @SerializedName("image") var images: ArrayList<Image>
    )

    data class RawTrackDetails(
        var results: Trackmatches
    )
    data class Trackmatches(
        var trackmatches: RawTracks
    )

    data class RawTracks(
        @SerializedName("track") var tracks: ArrayList<RawTrack>
    )

    data class RawTrack(
        var name: String = "",
        var artist: String = ""
    )

    data class Image (
        @SerializedName("#text") var text: String,
        var size: String
    )

    data class Album (
        var title: String,
        val artist: String,
        @SerializedName("image") var images: ArrayList<Image>
    )

    data class Track (
        var name: String,
        var album: Album,
    )
    data class TrackDetails (
        var track: Track,
    )
}
