/*
 * Finds artist artwork for a track and returns it in an ArtworkHolder, stopping at the first
 * source that yields an image. Each instance keeps its own API client and details cache.
 * loadArtwork reads both, fetchTrackArtist passes a track name to the same client, and clearCache
 * shuts that client down. A network lookup needs the details preference to be on and an internet
 * connection.
 */
package app.artist.details

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.artistinfo.ArtistInfoApi
import app.image.ImageManager
import app.metadata.MetadataFetcher
import com.zennerel.common.connection.Connection
import com.zennerel.core.local_database.ArtistDetailsPreferences
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.common.file_path.FilePath
import java.io.File

internal class ArtistArtworkService {
    private val artistDetailsPreferences = ArtistDetailsPreferences()

    private val tag = "ArtistArtworkService"
    private var apiProvider: ArtistInfoApi = ArtistInfoApi()
    private var cache: ArtistDetailsCache = ArtistDetailsCache()

    /**
     * Holds the chosen image URL and bitmap. url starts as "" and only the cache and API branches
     * replace it; the API branch sets null when it finds no usable image.
     */
    class ArtworkHolder(var url: String?, var bitmap: Bitmap?)

    // Lookup order: embedded artwork, local image path, cache, then the API provider
    suspend fun loadArtwork(
        context: Context,
        playlist: Playlist,
        playlistId: Long,
        trackPath: String?,
        artistName: String?
    ): ArtworkHolder {
        val artworkHolder = ArtworkHolder("", null)

        // A null trackPath skips embedded extraction and goes straight to the local image lookup.
        val artworkByte = trackPath?.let { MetadataFetcher.extractEmbeddedArt(it) }
        if (artworkByte != null) {
            Log.d(tag, "Got artist artwork details from the file it self, embedded artwork!")
            artworkHolder.bitmap =
                BitmapFactory.decodeByteArray(artworkByte, 0, artworkByte.size)
        } else {
            val imagePath = FilePath.findFirstImagePath(playlist.rootPathOfPlaylist)
            val artworkUri = if (imagePath.isNotBlank()) {
                // A null content URI becomes "", so the blank check below moves on to the cache.
                FilePath.getImageContentUri(context, File(imagePath))?.toString() ?: ""
            } else {
                // Falls back to a path found through the loaded playlists.
                // WexPlaylistLoader.allPlaylists must already be set here, because !! throws when
                // it is null.
                FilePath.findImagePathForTrackInPlaylists(
                    context,
                    playlistId,
                    WexPlaylistLoader.allPlaylists!!
                )
            }
            if (artworkUri.isNotBlank()) {
                Log.d(tag, "Got artist artwork details from existing path!")
                artworkHolder.bitmap = ImageManager.loadBitmap(context, artworkUri)
            } else {
                val artistImageUrl = artistName?.let { cache.getArtistDetails(context, it)?.artworkAsUrl }
                if (!artistImageUrl.isNullOrEmpty()) {
                    artworkHolder.url = artistImageUrl
                    Log.d(tag, "Got artist artwork details from cache!")
                    artworkHolder.bitmap = ImageManager.loadBitmap(context, artistImageUrl)
                } else if (artistName != null && artistDetailsPreferences.getIsItOn(context) == 1 && Connection.checkForInternet(context)) {
                    Log.d(tag, "Getting artist details from API image provider!")
                    val fetchedImages = apiProvider.fetchTopAlbumImages(context, artistName)
                    // Only the entry at index 3 is used. With fewer than four results, or empty
                    // text at that index, both url and bitmap are null.
                    artworkHolder.url =
                        if (fetchedImages.size > 3 && fetchedImages[3].text.isNotEmpty())
                            fetchedImages[3].text
                        else null

                    artworkHolder.bitmap =
                        if (fetchedImages.size > 3 && fetchedImages[3].text.isNotEmpty())
                            ImageManager.loadBitmap(context, fetchedImages[3].text)
                        else null
                }
            }
        }

        // When no source produced an image, bitmap is null and url is "", or null after an API
        // attempt.
        return artworkHolder
    }

    suspend fun fetchTrackArtist(context: Context, track: String?): String? {
        // A null track returns "", while fetchTrackArtist in ArtistBioAndTopTracksService returns
        // null for it.
        if (track == null) return ""
        return apiProvider.fetchTrackArtist(context, track)
    }

    fun clearCache() {
        apiProvider.shutdown()
    }
}
