/*
 * Fetches artist and track details from Last.fm's JSON web API through a Volley request queue and
 * turns them into plain values for callers. Each public suspend method builds a query URL from
 * baseUrl with its argument encoded, hands it to fetchJson and parses the returned text with the
 * shared Gson instance into an ArtistDetailsJsonObjects model. fetchJson blocks an IO thread on a
 * RequestFuture for up to eight seconds and yields null on interruption, failure or timeout. The
 * queue is created on first use and kept until shutdown, after which the next call builds a new
 * one. Every public method catches any exception and returns an empty string or list instead.
 */
package app.artistinfo

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zennerel.common.Commons
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ArtistInfoApi {

    private val tag = "GetArtistTrackInfApi"
    private val timeoutSeconds = 8
    private var requestQueue: RequestQueue? = null

    private suspend fun fetchJson(context: Context?, url: String): String? =
        withContext(Dispatchers.IO) {
            // The API key is masked so it never reaches the log
            Log.d(tag, "Calling url = ${url.replace(Regex("api_key=[^&]*"), "api_key=***")}")
            // The future serves as both the success and the error listener, so get() either
            // returns the parsed JSONObject or throws an ExecutionException wrapping the Volley
            // error.
            val future = RequestFuture.newFuture<JSONObject>()
            val request = JsonObjectRequest(Request.Method.GET, url, JSONObject(), future, future)
            // A null context throws here; the exception reaches the public caller's catch, which
            // returns an empty result.
            getOrCreateRequestQueue(context!!).add(request)

            return@withContext try {
                // Blocking on get() is done inside Dispatchers.IO, and the JSONObject is turned
                // back into text so Gson can map it onto the typed models.
                future.get(timeoutSeconds.toLong(), TimeUnit.SECONDS).toString()
            } catch (e: InterruptedException) {
                Log.e(tag, "Retrieve cards api call interrupted.", e)
                null
            } catch (e: ExecutionException) {
                Log.e(tag, "Retrieve cards api call failed.", e)
                null
            } catch (e: TimeoutException) {
                Log.e(tag, "Retrieve cards api call timed out.", e)
                null
            }
        }

    /**
     * One queue serves all calls until shutdown clears it, instead of a new queue per request.
     */
    private fun getOrCreateRequestQueue(context: Context): RequestQueue {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        return requestQueue!!
    }

    suspend fun fetchTrackArtist(context: Context?, track: String): String {
        return try {
            // Percent-encodes the title so spaces and reserved characters cannot split the query
            // string.
            val escapedTrack = Uri.encode(track, "UTF-8")
            val url =
                "${baseUrl}?method=track.search&api_key=YOUR_LASTFM_API_KEY&limit=1&format=json&track=$escapedTrack"
            val json = Commons.gson.fromJson(
                fetchJson(context, url),
                ArtistDetailsJsonObjects.RawTrackDetails::class.java
            )
            // With limit=1 only the first match is read; an empty match list throws and the catch
            // returns an empty string, and the "[unknown]" artist value is also mapped to an empty
            // string, so callers test for one empty value.
            if (json != null && json.results.trackmatches.tracks[0].artist != "[unknown]") json.results.trackmatches.tracks[0].artist else ""
        } catch (_: Exception) {
            ""
        }
    }

    suspend fun fetchArtistBio(context: Context?, artist: String): String {
        return try {
            val escapedArtist = Uri.encode(artist, "UTF-8")
            val url =
                "${baseUrl}?method=artist.getInfo&api_key=YOUR_LASTFM_API_KEY&format=json&artist=$escapedArtist"
            val json = Commons.gson.fromJson(
                fetchJson(context, url),
                ArtistDetailsJsonObjects.ArtistBio::class.java
            )
            // A null fetch result or a missing artist, bio or summary all give an empty string.
            json?.artist?.bio?.summary ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    suspend fun fetchTopAlbumImages(context: Context?, artist: String): ArrayList<ArtistDetailsJsonObjects.Image> {
        try {
            val escapedArtist = Uri.encode(artist, "UTF-8")
            val url = baseUrl +
                    "?method=artist.gettopalbums" +
                    "&artist={0}" +
                    "&api_key=YOUR_LASTFM_API_KEY" +
                    "&limit=1" +
                    "&format=json"
            // The {0} token is replaced after the URL is assembled, so an artist such as "AC/DC"
            // is sent as "AC%2FDC".
            val escapedUrl = url.replace("{0}", escapedArtist)

            val json = Commons.gson.fromJson(
                fetchJson(context, escapedUrl),
                ArtistDetailsJsonObjects.RawTopAlbums::class.java
            )

            // Only the first album's images are returned; a null parse result or an empty album
            // list throws and the catch gives an empty list.
            return json.topalbums.albums[0].images
        } catch (_: Exception) {
            return arrayListOf()
        }
    }

    suspend fun fetchTopAlbums(context: Context?, artist: String): ArrayList<ArtistDetailsJsonObjects.TopAlbum> {
        try {
            val escapedArtist = Uri.encode(artist, "UTF-8")
            val url = baseUrl +
                    "?method=artist.gettopalbums" +
                    "&artist={0}" +
                    "&api_key=YOUR_LASTFM_API_KEY" +
                    "&limit=10" +
                    "&format=json"
            val escapedUrl = url.replace("{0}", escapedArtist)

            val json = Commons.gson.fromJson(
                fetchJson(context, escapedUrl),
                ArtistDetailsJsonObjects.RawTopAlbums::class.java
            )

            // Holds up to ten albums; a null at any level gives an empty list.
            return json?.topalbums?.albums ?: arrayListOf()
        } catch (_: Exception) {
            return arrayListOf()
        }
    }

    suspend fun fetchTopTracks(context: Context?, artist: String): ArrayList<ArtistDetailsJsonObjects.TopTrack> {
        try {
            val escapedArtist = Uri.encode(artist, "UTF-8")
            val url = baseUrl +
                    "?method=artist.getTopTracks" +
                    "&api_key=YOUR_LASTFM_API_KEY" +
                    "&format=json" +
                    "&limit=10" +
                    "&artist=" + escapedArtist

            val json = Commons.gson.fromJson(
                fetchJson(context, url),
                ArtistDetailsJsonObjects.TopTracks::class.java
            )

            // Holds up to ten tracks; a null at any level gives an empty list.
            return json?.toptracks?.tracks ?: arrayListOf()
        } catch (_: Exception) {
            return arrayListOf()
        }
    }

    /**
     * Stops the queue's worker threads and drops the reference; a later fetch creates a fresh
     * queue through getOrCreateRequestQueue.
     */
    fun shutdown() {
        requestQueue?.stop()
        requestQueue = null
    }

    companion object {
        /**
         * The one setting for the Last.fm base address: the stand-in on this machine
         * (stubs/servers/lastfm, README "Last.fm server"); tests point it at the server they start.
         */
        var baseUrl = "http://localhost:8091/2.0/"
    }
}
