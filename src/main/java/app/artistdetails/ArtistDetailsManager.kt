/*
 * Loads an artist's artwork, biography and top tracks and albums for the current track in
 * background coroutines, then applies the results to views on the main thread. Two busy flags in
 * the companion object, one for artwork and one for details, make an entry point drop a call and
 * return true while its kind of load is running. These flags and the last loaded ArtistDetails are
 * shared by every instance. fetchArtistDetails first runs loadArtistArtwork, retrying while that
 * call is dropped, waits for its job, and then adds the bio and top lists to the same shared
 * ArtistDetails. An ImageView's contentDescription records what the view shows, so a repeat
 * request for the same artist or station is skipped.
 */
package app.artistdetails

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.zennerel.common.animation.Animations
import app.artist.details.ArtistArtworkService
import app.artist.details.ArtistBioAndTopTracksService
import app.artist.details.ArtistDetailsFormatter.Companion as ArtistDetailsFormatter
import app.artist.details.ArtistDetailsUiBuilder
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsViewsHolder
import com.zennerel.core.local_database.ArtistDetailsPreferences
import com.zennerel.core.media_player.media_session.MediaBrowserService
import com.zennerel.core.media_player.media_session.MediaSessionNotifier
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.zennerel.model.Track
import com.zennerel.music_player.R
import app.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.wallpaper.BackgroundBuilder

class ArtistDetailsManager {

    private val tag = "ArtistDetailsManager"
    /**
     * Marker written to an ImageView's contentDescription while it shows the default artwork, so
     * showDefaultArtwork can tell the default is already on screen.
     */
    private val defaultImageTag = "defXImg"

    private val artistDetailsPreferences = ArtistDetailsPreferences()
    private val artistInfoLoader = ArtistBioAndTopTracksService()
    private val artworkService = ArtistArtworkService()
    private val artistDetailsCache = ArtistDetailsCache()

    /**
     * SupervisorJob keeps one failed load from cancelling the scope and the loads after it. All
     * work starts on the IO dispatcher and switches to Main only for view changes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the job launched last by any of the three load methods. loadArtistArtwork overwrites
     * it while fetchArtistDetails runs, and both the join in fetchArtistDetails and reset depend
     * on that.
     */
    private var fetchJob: Job? = null

    // Shows the default artwork and tags the view with it.
    private fun showDefaultArtwork(view: ImageView, defaultArtworkRes: Int) {
        // Is the view is already showing the default artwork?
        if (view.contentDescription == defaultImageTag) {
            // Returning here stops the view from being set and faded in again each time a failed
            // load repeats.
            return
        }
        view.contentDescription = defaultImageTag
        view.setImageResource(defaultArtworkRes)
        // Replacing the listener removes any earlier one that opened the image dialog for a
        // previous artist's bitmap.
        view.setOnClickListener {
            // Consume click event when view is showing default artwork.
        }
        view.visibility = View.VISIBLE
        Animations().alphaAnimation(0, 1, 1500, view)
    }

    /**
     * Lets both entry points accept requests again, even when an earlier load never cleared its
     * flag. It empties both services' caches and cancels only the job stored in fetchJob.
     * currentArtistDetails and the views keep their state.
     */
    fun reset() {
        ignoreArtworkFetching = false
        ignoreDetailsFetching = false
        artistInfoLoader.clearCache()
        artworkService.clearCache()
        fetchJob?.cancel()
        fetchJob = null
    }

    fun fetchArtistDetails(
        context: Context,
        currentTrack: Track,
        artistDetailsViewsHolder: ArtistDetailsViewsHolder
    ): Boolean {
        // A true return means the call was dropped. A false return only means a job was launched,
        // not that the load succeeded.
        if (ignoreDetailsFetching) {
            Log.d(tag, "Fetching getAndSetArtistBioTopTracksTopAlbums is in progress, dropping request.")
            return true
        }
        ignoreDetailsFetching = true
        fetchJob = scope.launch() {

            // Only a stored value of 1 turns details on. Any other value shows the not-available
            // state and clears the flag.
            if (artistDetailsPreferences.getIsItOn(context) != 1) {
                withContext(Dispatchers.Main) {
                    ArtistDetailsUiBuilder.showNotAvailable(context, artistDetailsViewsHolder)
                }
                ignoreDetailsFetching = false
                return@launch
            }

            // Look up the artist by the track title when needed.
            val searchArtist = if (ArtistDetailsFormatter.isUnknownOrEmpty(currentTrack.artist)) {
                // The name looked up here may be null or empty. Further down, that case empties
                // the bio and lists instead of fetching them.
                val newArtistName = artistInfoLoader.fetchTrackArtist(context, currentTrack.title)
                Log.d(tag, "New artist to search: $newArtistName")
                newArtistName
            }
            else {
                currentTrack.artist
            }

            // If imageView has artist artwork, do nothing.
            if (artistDetailsViewsHolder.artistImageView.contentDescription == searchArtist) {
                // loadArtistArtwork writes the artist name into this view's contentDescription. A
                // match therefore means this artist's artwork is already shown, and the request
                // ends without touching the bio views.
                Log.d(tag, "BioTopTracksTopAlbums - ImageView already has artwork from the input artist, dropping request.")
                ignoreDetailsFetching = false
                return@launch
            }

            withContext(Dispatchers.Main) {
                ArtistDetailsUiBuilder.hideArtistInfo(artistDetailsViewsHolder)
            }

            // Retry loading the artwork up to 10 times while another artwork request is in progress.
            var tries = 10
            // Passes false for isPlayerScreen, so this path never updates the media notification
            // or the wallpaper. Each attempt returns true only while another artwork load holds
            // the shared flag.
            var artworkDropped = loadArtistArtwork(
                context,
                artistDetailsViewsHolder.artistImageView,
                currentTrack,
                WexPlaylistLoader.currentPlaylist!!,
                R.drawable.baseline_person_white_48dp,
                false
            )
            // With tries at 10 there is one first attempt plus at most 10 retries, one second
            // apart, which is about 10 seconds in all. If every attempt is dropped, the loop ends
            // with artworkDropped true and the details are fetched without waiting for any
            // artwork.
            while (artworkDropped && tries != 0) {
                delay(1000)
                artworkDropped = loadArtistArtwork(
                    context,
                    artistDetailsViewsHolder.artistImageView,
                    currentTrack,
                    WexPlaylistLoader.currentPlaylist!!,
                    R.drawable.baseline_person_white_48dp,
                    false
                )
                tries--
            }
            // The artwork load started here resets the shared bio and top lists, so it ends before
            // they are fetched.
            if (!artworkDropped) fetchJob?.join()

            // With no artist name, the bio and lists are emptied and nothing is written to the
            // cache.
            if (searchArtist.isNullOrEmpty()) {
                currentArtistDetails.artistInfo = ""
                currentArtistDetails.topAlbums = ArrayList()
                currentArtistDetails.topTracks = ArrayList()
            }
            else {
                // Fetch artist info, topTracks and topAlbums.
                val results = artistInfoLoader.loadArtistBioAndTopTracks(context, searchArtist)
                // Save a copy to currentArtistDetails to not loose current info.
                currentArtistDetails.artistInfo = results.artistInfo
                currentArtistDetails.topTracks = results.topTracks
                currentArtistDetails.topAlbums = results.topAlbums
                // Save artist detail info to cache.
                artistDetailsCache.setArtistDetails(context, currentArtistDetails)
            }

            // Binds the shared currentArtistDetails. The artwork load above filled its artist,
            // track and artwork, and this block filled its bio and lists.
            withContext(Dispatchers.Main) {
                ArtistDetailsUiBuilder.bindArtistDetails(
                    context,
                    currentArtistDetails,
                    artistDetailsViewsHolder
                )
            }
            // The details flag is cleared on the main looper 1.6 seconds after binding, so
            // requests that arrive within that window are still dropped.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    ignoreDetailsFetching = false
                },
                1600
            )
        }
        return false
    }

    /**
     * @return
     * True if an artwork request is already in progress and this one was dropped.
     */
    fun loadArtistArtwork(
        context: Context,
        imageView: ImageView,
        currentTrack: Track,
        currentPlaylist: Playlist,
        defaultArtworkRes: Int,
        isPlayerScreen: Boolean
    ): Boolean {
        // loadRadioArtwork uses the same flag, so a running radio load also makes this call return
        // true.
        if (ignoreArtworkFetching) {
            Log.d(tag, "Fetching artist artwork is in progress, dropping request.")
            return true
        }
        ignoreArtworkFetching = true
        fetchJob = scope.launch() {

            // Look up the artist by the track title when needed.
            val artist = if (ArtistDetailsFormatter.isUnknownOrEmpty(currentTrack.artist)) {
                val newArtistName = artworkService.fetchTrackArtist(context, currentTrack.title)
                Log.d(tag, "New artist to search: $newArtistName")
                newArtistName
            }
            else {
                currentTrack.artist
            }

            // Fall back to the track title when no artist is known.
            val searchArtist = if (artist.isNullOrEmpty()) currentTrack.title else artist

            // If imageView has artist artwork, do nothing.
            if (imageView.contentDescription?.toString() == searchArtist) {
                // contentDescription gets currentArtistDetails.artist only after a successful load
                // below. Otherwise it holds the default marker, a radio title or null, so only
                // earlier artwork for this same name matches.
                Log.d(tag, "ImageView already has artwork from the input artist, dropping request.")
                ignoreArtworkFetching = false
                return@launch
            }

            // On a match, the stored artwork is reused together with the bio and lists already
            // held. Neither the artwork service nor the cache is called.
            if (searchArtist == currentArtistDetails.artist) {
                Log.d(tag, "Setting artist artwork from currentArtistDetails as artist is the same.")
            }
            else {

                // Fetch new current TrackInfo including artwork to set.
                val results = artworkService.loadArtwork(
                    context,
                    currentPlaylist,
                    currentTrack.id,
                    currentTrack.path,
                    searchArtist
                )

                // Save a copy to currentTrackInfo to not loose current info.
                currentArtistDetails.track = currentTrack.title.toString()
                currentArtistDetails.artist = searchArtist.toString()
                currentArtistDetails.artworkAsUrl = results.url
                currentArtistDetails.artworkAsBitmap = results.bitmap

                // Reset Bio, Top Tracks and Top Albums info, so that no previous artist information is shown.
                currentArtistDetails.artistInfo = ""
                currentArtistDetails.topTracks = ArrayList()
                currentArtistDetails.topAlbums = ArrayList()

                // Save artist detail info to cache.
                artistDetailsCache.setArtistDetails(context, currentArtistDetails)
            }

            // Set Notification.
            // Internet music streams are set with loadRadioArtwork fun, below.
            if (MediaPlayerState.currentTrack != null) {
                // The media session artwork is updated only on the player screen, and only when a
                // track is set and a session exists. The boolean passed is true unless playback
                // was paused by the user or by a call.
                MediaBrowserService.getMediaSession()?.let {
                    if (isPlayerScreen) {
                        MediaSessionNotifier.updateArtwork(
                            context,
                            it,
                            currentTrack,
                            !MediaPlayerState.isPlayerPausedFromUser && !MediaPlayerState.pausedFromCallStateReceiver,
                            false,
                            currentArtistDetails.artworkAsBitmap
                        )
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // A null bitmap comes from a failed fetch or from a reused entry without artwork,
                // and both cases show the default artwork.
                if (currentArtistDetails.artworkAsBitmap != null) {
                    imageView.setImageBitmap(ImageManager.resizeBitmap(ImageManager.getArtworkSize(), ImageManager.getArtworkSize(), currentArtistDetails.artworkAsBitmap))
                    // The contentDescription checks here and in fetchArtistDetails compare against
                    // the name written on this line on the next call.
                    imageView.contentDescription = currentArtistDetails.artist
                    imageView.setOnClickListener {
                        ImageManager.showImageDialog(
                            context,
                            "",
                            currentArtistDetails.artworkAsBitmap,
                            defaultArtworkRes
                        )
                    }
                    if (isPlayerScreen) {
                        // Requires that, on the player screen, context is an Activity whose layout
                        // contains PlayMusicRootView.
                        val rootView =
                            (context as Activity).findViewById<View>(R.id.PlayMusicRootView)
                        BackgroundBuilder.setWallpaper(
                            context,
                            rootView,
                            "",
                            currentArtistDetails.artworkAsBitmap
                        )
                    }
                    imageView.visibility = View.VISIBLE
                    Animations().alphaAnimation(0, 1, 1500, imageView)
                }
                else {
                    Log.d(tag, "Failed to set artist details, falling back to defaultArtistArtwork!")
                    showDefaultArtwork(imageView, defaultArtworkRes)
                }
            }
            // Cleared only after the Main block has set the view, so another artwork call made
            // during the fade-in is accepted.
            ignoreArtworkFetching = false
        }
        return false
    }

    /**
     * @return
     * True if an artwork request is already in progress and this one was dropped.
     */
    fun loadRadioArtwork(
        context: Context, imageView: ImageView, currentTrack: Track, defaultArtworkRes: Int, isPlayerScreen: Boolean): Boolean {

        if (ignoreArtworkFetching) {
            Log.d(tag, "Fetching artist/radio artwork is in progress, dropping request.")
            return true
        }

        ignoreArtworkFetching = true

        // If imageView has artist artwork, do nothing.
        if (imageView.contentDescription != null && currentTrack.title == imageView.contentDescription.toString()) {
            Log.d(tag, "ImageView already has artwork from the input artist/radio, dropping request.")
            ignoreArtworkFetching = false
            return false
        }

        fetchJob = scope.launch() {

            // A null or blank URL goes to the else branch, which shows the default artwork and
            // wallpaper.
            val streamImageUrl = currentTrack.streamImageUrl
            if (streamImageUrl != null && !streamImageUrl.isBlank()) {

                val bitmap = ImageManager.loadBitmap(context, currentTrack.streamImageUrl!!)

                withContext(Dispatchers.Main) {
                    // The bitmap is loaded on IO but resized on Main. A null result from
                    // resizeBitmap shows the default resource.
                    val icon = ImageManager.resizeBitmap(ImageManager.getArtworkSize(), ImageManager.getArtworkSize(), bitmap)
                    if (icon == null) {
                        imageView.setImageResource(defaultArtworkRes)
                    } else {
                        imageView.setImageBitmap(icon)
                    }

                    // The title is set even when the default image is shown because the bitmap
                    // failed, so that title is skipped on later calls.
                    imageView.contentDescription = currentTrack.title

                    if (MediaPlayerState.currentTrack != null) {
                        MediaBrowserService.getMediaSession()?.let {
                            if (isPlayerScreen) {
                                // Unlike loadArtistArtwork, this passes
                                // MediaPlayerState.currentTrack rather than the track given as a
                                // parameter. It also passes the resized icon, which may be null.
                                MediaSessionNotifier.updateArtwork(
                                    context,
                                    it,
                                    MediaPlayerState.currentTrack!!,
                                    !MediaPlayerState.isPlayerPausedFromUser && !MediaPlayerState.pausedFromCallStateReceiver,
                                    true,
                                    icon
                                )

                                val rootView =
                                    (context as Activity).findViewById<View>(R.id.PlayMusicRootView)
                                // The wallpaper gets the stream URL and no bitmap, whereas
                                // loadArtistArtwork passes an empty string and the artwork bitmap.
                                BackgroundBuilder.setWallpaper(
                                    context,
                                    rootView,
                                    currentTrack.streamImageUrl!!,
                                    null
                                )
                            }
                        }
                    }

                    // The dialog gets the stream URL instead of a bitmap.
                    imageView.setOnClickListener {
                        ImageManager.showImageDialog(
                            context,
                            currentTrack.streamImageUrl!!,
                            null,
                            defaultArtworkRes
                        )
                    }
                    imageView.visibility = View.VISIBLE
                    Animations().alphaAnimation(0, 1, 1500, imageView)
                }
            }
            else {
                withContext(Dispatchers.Main) {
                    // Clearing contentDescription means a later call for the same title is not
                    // skipped and tries again.
                    imageView.contentDescription = null
                    imageView.setImageResource(defaultArtworkRes)
                    imageView.setOnClickListener {
                        // Consume click event when view is showing default artwork.
                    }
                    imageView.visibility = View.VISIBLE
                    Animations().alphaAnimation(0, 1, 1500, imageView)

                    if (isPlayerScreen) {
                        val rootView =
                            (context as Activity).findViewById<View>(R.id.PlayMusicRootView)
                        BackgroundBuilder.setDefaultOrCurrentWallpaper(context, rootView)
                    }
                }
            }

            // Emptying the shared details after every radio load means the next loadArtistArtwork
            // call cannot match a previous artist at its reuse check, so it fetches the artwork
            // again.
            currentArtistDetails = ArtistDetails("", "", "", ArrayList(), ArrayList(), "", null)
            ignoreArtworkFetching = false
        }
        return false
    }

    /**
     * These members belong to the class rather than to an instance, so every ArtistDetailsManager
     * shares the busy flags and the last loaded artist details.
     */
    companion object {
        private var ignoreArtworkFetching = false
        private var ignoreDetailsFetching = false
        /**
         * Starts empty, with blank strings, empty lists and no bitmap. loadArtistArtwork fills the
         * artist, track and artwork, and fetchArtistDetails fills the bio and lists.
         */
        private var currentArtistDetails = ArtistDetails("", "", "", ArrayList(), ArrayList(), "", null)
    }
}
