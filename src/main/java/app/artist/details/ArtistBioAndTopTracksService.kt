package app.artist.details

import android.content.Context
import android.util.Log
import app.artistinfo.ArtistInfoApi
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsJsonObjects
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache

class ArtistBioAndTopTracksService {
    private var cache: ArtistDetailsCache = ArtistDetailsCache()
    private var apiProvider: ArtistInfoApi = ArtistInfoApi()
    private val tag = "ArtistBioAndTopTracksService"

    class ArtistBioAndTopTracks(
        var artistInfo: String = "",
        var topTracks: ArrayList<ArtistDetailsJsonObjects.TopTrack>? = ArrayList(),
        var topAlbums: ArrayList<ArtistDetailsJsonObjects.TopAlbum>? = ArrayList()
    )

    // This handles artist bio, top tracks and top albums loading, from cache if complete,
    // else from the api provider
    suspend fun loadArtistBioAndTopTracks(context: Context, trackArtist: String?): ArtistBioAndTopTracks {
        val artistBioAndTopTracks = ArtistBioAndTopTracks()
        /**
         * A null artist gets "" as bio and empty lists, with no cache or API access.
         */
        if (trackArtist == null) return artistBioAndTopTracks

        // Get the artist details from cache
        val artistDetailsFromCache: ArtistDetails? = cache.getArtistDetails(context, trackArtist)
        // Check if we have all the data from cache
        if (artistDetailsFromCache?.artistInfo.isNullOrEmpty() || artistDetailsFromCache?.topTracks.isNullOrEmpty() || artistDetailsFromCache?.topAlbums.isNullOrEmpty()) {
            // If cache does not have these we need to get these data from the api provider
            // REMOTE QUERY!!!
            Log.d(
                tag,
                "Got artist bio and top tracks from API provider!"
            )
            // Reached when any of bio, top tracks or top albums is missing or empty in the cache;
            // all three are then fetched again, including the cached ones.
            artistBioAndTopTracks.artistInfo = apiProvider.fetchArtistBio(context, trackArtist)
            artistBioAndTopTracks.topTracks = apiProvider.fetchTopTracks(context, trackArtist)
            artistBioAndTopTracks.topAlbums = apiProvider.fetchTopAlbums(context, trackArtist)
            // The fetched data is returned as is; this method does not write it to the cache.
            return artistBioAndTopTracks
        } else {
            // Set the artist's details from cache
            Log.d(
                tag,
                "Got artist bio and top tracks from cache!"
            )
            // artistInfo is non-empty here because the check above passed.
            artistBioAndTopTracks.artistInfo = artistDetailsFromCache?.artistInfo!!
            artistBioAndTopTracks.topTracks = artistDetailsFromCache.topTracks
            artistBioAndTopTracks.topAlbums = artistDetailsFromCache.topAlbums
            return artistBioAndTopTracks
        }
    }

    suspend fun fetchTrackArtist(context: Context, track: String?): String? {
        return track?.let { apiProvider.fetchTrackArtist(context, it) }
    }

    fun clearCache() {
        // Only the API provider is shut down; the ArtistDetailsCache is left as it is.
        apiProvider.shutdown()
    }
}
