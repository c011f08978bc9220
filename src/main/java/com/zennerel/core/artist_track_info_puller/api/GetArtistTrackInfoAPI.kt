/*
 * Fetches artist and track data from the Last.fm web API at ws.audioscrobbler.com. Each of the
 * four public suspend methods URI-encodes its inputs and builds a query URL. It then calls
 * executeGetRequest and parses the returned JSON text with the shared Gson instance into a model
 * class. When the response or any nested field is missing, it returns an empty default.
 * executeGetRequest runs on the IO dispatcher and blocks on a Volley future until the reply or the
 * timeout. All requests of one instance go through a single lazily created request queue.
 */
package com.zennerel.core.artist_track_info_puller.api

import android.content.Context
import android.net.Uri
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.zennerel.common.Commons
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.ArtistBio
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.Image
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.RawTrackDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.TopTrack
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.TopTracks
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects.TrackDetails

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class GetArtistTrackInfoAPI {

    private val tag = "GetArtistTrackInfApi"

    /**
     * This is the most time one request is waited for before executeGetRequest gives up and
     * returns null.
     */
    private val timeoutSeconds = 8

    private val lastfmApiKey = "YOUR_LASTFM_API_KEY"

    /**
     * One queue, made on the first request, serves every request of this instance.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Searches tracks by title and keeps only the first match. For example, with three matches
     * only tracks[0]'s name and artist are returned.
     */
    suspend fun getArtistFromTrack(context: Context, track: String): ArtistDetails {

        val trackEncoded = Uri.encode(track, Charsets.UTF_8.name())
        val url =
            "https://ws.audioscrobbler.com/2.0/?method=track.search&api_key=$lastfmApiKey&format=json&track=$trackEncoded"

        val gson = Commons.gson
        val artistDetailsRawTrackDetails: RawTrackDetails?
        val result = executeGetRequest(context, url)
        // If the request failed, result is null and Gson returns null, which leads to the empty
        // ArtistDetails() branch below.
        artistDetailsRawTrackDetails = gson.fromJson(result, RawTrackDetails::class.java)

        // Both a null parse and a parse with zero matches give the default ArtistDetails() rather
        // than an exception.
        return if (artistDetailsRawTrackDetails != null && artistDetailsRawTrackDetails.results.trackmatches.tracks.size > 0)
            ArtistDetails(
                artistDetailsRawTrackDetails.results.trackmatches.tracks[0].name,
                artistDetailsRawTrackDetails.results.trackmatches.tracks[0].artist
            )
        else
            ArtistDetails()

    }

    suspend fun getArtistBio(
        context: Context,
        artist: String,
    ): String {

        val artistEncoded = Uri.encode(artist, Charsets.UTF_8.name())
        val url =
            "https://ws.audioscrobbler.com/2.0/?method=artist.getInfo&api_key=$lastfmApiKey&format=json&artist=$artistEncoded"

        val gson = Commons.gson
        val artistBio: ArtistBio?
        val result = executeGetRequest(context, url)
        artistBio = gson.fromJson(result, ArtistBio::class.java)

        // The safe-call chain turns a missing artist, bio or summary at any level into an empty
        // string.
        return artistBio?.artist?.bio?.summary ?: ""

    }

    suspend fun getArtistTopTracks(
        context: Context,
        artist: String,
    ): ArrayList<TopTrack> {

        val artistEncoded = Uri.encode(artist, Charsets.UTF_8.name())
        val url =
            "https://ws.audioscrobbler.com/2.0/?method=artist.getTopTracks&api_key=$lastfmApiKey&format=json&limit=15&artist=$artistEncoded"

        val gson = Commons.gson
        val topTracks: TopTracks?
        val result = executeGetRequest(context, url)
        topTracks = gson.fromJson(result, TopTracks::class.java)

        return topTracks?.toptracks?.tracks ?: arrayListOf()

    }

    suspend fun getArtistTrackAlbumCover(
        context: Context,
        track: String,
        artist: String
    ): ArrayList<Image> {

        val artistEncoded = Uri.encode(artist, Charsets.UTF_8.name())
        val trackEncoded = Uri.encode(track, Charsets.UTF_8.name())
        val url =
            "https://ws.audioscrobbler.com/2.0/?method=track.getInfo&api_key=$lastfmApiKey&format=json&artist=$artistEncoded&track=$trackEncoded"

        val gson = Commons.gson
        val trackDetails: TrackDetails?
        val result = executeGetRequest(context, url)
        trackDetails = gson.fromJson(result, TrackDetails::class.java)

        // A track with no album, or a failed request, yields an empty image list.
        return trackDetails?.track?.album?.images ?: arrayListOf()

    }

    /**
     * Returns the response body as JSON text, or null after an interruption, a request error or a
     * timeout. Each of these is logged rather than thrown.
     */
    private suspend fun executeGetRequest(context: Context, url: String): String? {

        return withContext(Dispatchers.IO) {

            var result: String? = null
            // The API key is masked so it does not end up in the log.
            Log.d(tag, "Calling url = ${url.replace(lastfmApiKey, "***")}")
            // The future serves as both the success and the error listener. get() therefore either
            // returns the JSONObject or throws ExecutionException carrying the Volley error.
            val future: RequestFuture<JSONObject> = RequestFuture.newFuture()
            val request = JsonObjectRequest(Request.Method.GET, url, JSONObject(), future, future)
            // The queue is built from the first caller's context and reused by every later request
            // of this instance.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
            requestQueue!!.add(request)

            try {
                // The JSONObject is serialized back to text so that the callers can parse it with
                // Gson into their own model types.
                result = future.get(timeoutSeconds.toLong(), TimeUnit.SECONDS).toString()
            } catch (e: InterruptedException) {
                Log.e(tag, "Retrieve cards api call interrupted.", e)
            } catch (e: ExecutionException) {
                Log.e(tag, "Retrieve cards api call failed.", e)
            } catch (e: TimeoutException) {
                Log.e(tag, "Retrieve cards api call timed out.", e)
            }

            result

        }

    }

}
