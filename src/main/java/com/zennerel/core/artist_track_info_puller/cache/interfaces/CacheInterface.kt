/*
 * Contract for a per-artist cache of ArtistDetails, with one call to store details, one to read
 * them and one to clear every entry.
 */
package com.zennerel.core.artist_track_info_puller.cache.interfaces

import android.content.Context
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails

interface CacheInterface {

    fun setArtistDetails(context: Context, currentArtistDetails: ArtistDetails?)

    fun getArtistDetails(context: Context, artist: String): ArtistDetails?

    fun clearArtistDetailsCache(context: Context)

}
