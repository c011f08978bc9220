/*
 * Serializable data class holding one track's ids, file path, stream URLs and metadata; tags and
 * country default to "N/A", bitrate to zero.
 */
package com.zennerel.model

import java.io.Serializable

data class Track(
    var id: Long,
    var idInPlaylist: Long? = null,
    var title: String?,
    var path: String,
    var duration: Int?,
    var artist: String?,
    var album: String?,
    var streamUrl: String?,
    var tags: String = "N/A",
    var country: String = "N/A",
    var bitrate: Long = 0L,
    var streamImageUrl: String? = ""
) : Serializable
