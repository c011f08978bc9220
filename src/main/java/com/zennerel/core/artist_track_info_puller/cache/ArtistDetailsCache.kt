package com.zennerel.core.artist_track_info_puller.cache

import android.content.Context
import com.zennerel.common.Commons
import com.zennerel.core.artist_track_info_puller.cache.interfaces.CacheInterface
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails

/**
 * Stores one ArtistDetails per artist, as JSON keyed by the artist name, in the "ArtistDetails"
 * shared preferences file.
 */
class ArtistDetailsCache : CacheInterface {

    private val tag: String = "ArtistDetailsCache"

    private val artistsDetailsTable: String = "ArtistDetails"

    // Writes to the cache current artist details and ensures there's a relevant value
    // either from the api query or previous query results, rather than null or blank values
    override fun setArtistDetails(context: Context, currentArtistDetails: ArtistDetails?) {
        val sharedPreferences = context.getSharedPreferences(artistsDetailsTable, Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()

        // Get the art and track details cache
        val artist = currentArtistDetails!!.artist
        // A missing key decodes to a default ArtistDetails, so a new artist goes through the same
        // merge as a cached one.
        val artistCache = getArtistDetails(context, artist)!!

        // Store the current details as they are when the cache has no artist info, some top tracks and no top albums
        if (artistCache.artistInfo!!.isBlank() && artistCache.topTracks!!.isNotEmpty() && artistCache.topAlbums!!.isEmpty()) sharedPreferencesEditor.putString(artist, Commons.gson.toJson(currentArtistDetails)).apply()
        else {
            // Update the current results with cached ones to maximize the search
            if (currentArtistDetails.artistInfo!!.isEmpty()) currentArtistDetails.artistInfo = artistCache.artistInfo!!
            // Only empty fields are filled from the cache, so non-empty fresh results always
            // replace cached ones.
            if (currentArtistDetails.topTracks!!.isEmpty()) currentArtistDetails.topTracks = artistCache.topTracks!!
            if (currentArtistDetails.topAlbums!!.isEmpty()) currentArtistDetails.topAlbums = artistCache.topAlbums!!
            // apply() writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            sharedPreferencesEditor.putString(artist, Commons.gson.toJson(currentArtistDetails)).apply()
        }
    }

    override fun getArtistDetails(context: Context, artist: String): ArtistDetails? {
        val sharedPreferences = context.getSharedPreferences(artistsDetailsTable, Context.MODE_PRIVATE)
        // An unknown artist falls back to the JSON of ArtistDetails(), so a missing key gives a
        // default object.
        return Commons.gson.fromJson(sharedPreferences.getString(artist, Commons.gson.toJson(ArtistDetails())), ArtistDetails::class.java)
    }
    override fun clearArtistDetailsCache(context: Context) {
        val sharedPreferences = context.getSharedPreferences(artistsDetailsTable, Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()

        // Removes all data from the artist details shared preferences
        sharedPreferencesEditor.clear().apply()

    }
}
