/*
 * Looks up artwork for a track and artist and shows it in an ImageView and as the activity's root
 * background. asyncGetAndSetArtistArtwork cancels the previous lookup, picks a status on a
 * background coroutine (unchanged, existing path, cache hit, network result or failure) and hands
 * it to updateUI. updateUI then calls setArtistArtwork or defaultArtistArtwork, which do their
 * view work on the main thread. State passes through SearchForArtistInfo.currentArtistDetails,
 * which must be set before the first call, is replaced on a cache hit or network fetch, and is
 * read back by updateUI.
 */
package com.zennerel.core.artist_track_info_puller.modules

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.ImageView
import com.zennerel.activities.R
import com.zennerel.common.connection.Connection
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.core.artist_track_info_puller.SearchForArtistInfo
import com.zennerel.core.artist_track_info_puller.api.GetArtistTrackInfoAPI
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistPullerStatusEnum
import com.zennerel.core.local_database.ArtistDetailsPullerDataBase
import com.zennerel.ui_handles.background_builder.BackgroundBuilderUI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArtistDetailsGraphic {
    internal val tag = "ArtistDetails"
    internal var artistDetailsCache = ArtistDetailsCache()
    private var getArtistTrackInfoAPI = GetArtistTrackInfoAPI()

    /**
     * The scope has its own Job and is never cancelled here, so it lives as long as this object.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * Holds only the most recent lookup, so that the next call can cancel it.
     */
    private var job: Job? = null

    fun asyncGetAndSetArtistArtwork(
        context: Context,
        existingImagePath: String?,
        trackToSearch: String,
        artistToSearch: String,
        artistImageView: ImageView,
        fallbackIconRes: Int,
    ) {
        // Each call cancels any earlier lookup and starts a new coroutine on Dispatchers.Default,
        // so every view change below has to switch to Dispatchers.Main.
        job?.cancel()
        job = scope.launch {
            // Throws inside the coroutine if no details were stored before this call.
            val currentArtistDetails = SearchForArtistInfo.currentArtistDetails!!

            val artistPullerStatus: ArtistPullerStatusEnum =
                if (!ArtistDetailsCommons.shouldContinueSearch(currentArtistDetails, trackToSearch, artistToSearch))
                    ArtistPullerStatusEnum.DO_NOT_CHANGE
                else {
                    // Shows the fallback icon at once, so the previous artwork does not stay
                    // visible while the lookup runs.
                    defaultArtistArtwork(artistImageView, fallbackIconRes)

                    // existingImagePath must be non-null. A non-empty path skips both the cache and
                    // the network, and currentArtistDetails stays as it was.
                    if (existingImagePath!!.isNotEmpty())
                        ArtistPullerStatusEnum.EXISTING_IMAGE_PATH
                    else {
                        val artistDetails =
                            artistDetailsCache.getArtistDetails(context, artistToSearch)

                        // The cache result and its albumImages must be non-null here. An empty
                        // list counts as a miss and falls through to the connectivity check.
                        if (artistDetails?.albumImages!!.isNotEmpty()) {
                            SearchForArtistInfo.currentArtistDetails = artistDetails
                            Log.d(tag, "Got artist artwork details from cache!")
                            ArtistPullerStatusEnum.PASSED
                        } else if (Connection.checkForInternet(context)) {
                            // The network fetch runs only when the stored puller setting is
                            // exactly 1. Any other value gives FAILED without a request.
                            if (ArtistDetailsPullerDataBase().getArtistDetailsPuller(context) != 1) {
                                ArtistPullerStatusEnum.FAILED
                            } else {
                                getArtistDetails(context, artistToSearch, trackToSearch)
                            }
                        } else {
                            ArtistPullerStatusEnum.FAILED
                        }
                    }
                }

            // updateUI runs inside the same job. If a newer call has cancelled this job, the
            // withContext switch throws CancellationException, so the stale result is not drawn
            // past that point.
            updateUI(context, artistPullerStatus, existingImagePath, artistImageView, fallbackIconRes)
        }
    }

    /**
     * Resolves the artist, fetches album images and both publishes and caches the result. It
     * returns PASSED whenever it gets past the name check.
     */
    internal suspend fun getArtistDetails(
        context: Context,
        artistToSearch: String,
        trackToSearch: String,
    ): ArtistPullerStatusEnum {
        lateinit var getArtistInfo: ArtistDetails

        // A real artist name is used as given. An empty name or "<unknown>" triggers a lookup by
        // track title instead.
        if (artistToSearch.isNotEmpty() && artistToSearch != "<unknown>") {
            getArtistInfo = ArtistDetails().apply {
                track = trackToSearch
                artist = artistToSearch
            }
        } else {
            getArtistInfo =
                getArtistTrackInfoAPI.getArtistFromTrack(context, trackToSearch)
            // The lookup must return both a track and an artist, otherwise the album-cover request
            // is skipped.
            if (getArtistInfo.track.isEmpty() || getArtistInfo.artist.isEmpty()) {
                return ArtistPullerStatusEnum.FAILED
            }
        }

        getArtistInfo.albumImages = getArtistTrackInfoAPI.getArtistTrackAlbumCover(
            context,
            getArtistInfo.track,
            getArtistInfo.artist
        )

        // Set before caching, so that updateUI's PASSED branch reads these new details.
        SearchForArtistInfo.currentArtistDetails = getArtistInfo

        artistDetailsCache.setArtistDetails(
            context,
            SearchForArtistInfo.currentArtistDetails
        )

        return ArtistPullerStatusEnum.PASSED
    }


    /**
     * Maps each status to a view change. FAILED resets to the fallback icon.
     */
    internal suspend fun updateUI(
        context: Context,
        artistPullerStatusEnum: ArtistPullerStatusEnum,
        existingImagePath: String?,
        artistImageView: ImageView,
        fallbackIconRes: Int,
    ) {
        when (artistPullerStatusEnum) {

            ArtistPullerStatusEnum.PASSED -> {
                val currentArtistDetails = SearchForArtistInfo.currentArtistDetails!!
                setArtistArtwork(
                    context,
                    existingImagePath,
                    currentArtistDetails,
                    artistImageView,
                    fallbackIconRes
                )
            }

            ArtistPullerStatusEnum.FAILED -> {
                Log.d(tag, "Error fetching artist artwork!")
                defaultArtistArtwork(artistImageView, fallbackIconRes)
            }

            ArtistPullerStatusEnum.EXISTING_IMAGE_PATH -> {
                Log.d(tag, "We already have image from some path!")

                // The details serve only as an argument here. The non-blank path makes
                // setArtistArtwork use the path and ignore them.
                val currentArtistDetails = SearchForArtistInfo.currentArtistDetails!!
                setArtistArtwork(
                    context,
                    existingImagePath,
                    currentArtistDetails,
                    artistImageView,
                    fallbackIconRes
                )
            }

            // Leaves the image, click listener and background exactly as they were.
            ArtistPullerStatusEnum.DO_NOT_CHANGE -> {
                Log.d(tag, "Artist is the same as previous, no API calls are done!")
            }

            else -> Unit
        }
    }

    /**
     * Chooses a source in this order: a non-blank existing path, then the album image at index 3,
     * then the fallback. For example, with five images and index 3 holding a URL, that URL is
     * loaded; with only three images, the fallback icon is shown.
     */
    private suspend fun setArtistArtwork(
        context: Context,
        existingImagePath: String?,
        currentArtistDetails: ArtistDetails,
        artistImageView: ImageView,
        fallbackIconRes: Int,
    ) {
        withContext(Dispatchers.Main) {
            if (!existingImagePath!!.isBlank()) {
                ImageManager.imageLoader(context, existingImagePath, artistImageView, fallbackIconRes)
                artistImageView.setOnClickListener {
                    ImageManager.showTransparentDialogWithImageOnClick(
                        context,
                        existingImagePath,
                        fallbackIconRes
                    )
                }

                // The context must be an Activity whose layout contains R.id.rootView, or the cast
                // fails.
                BackgroundBuilderUI.setBackgroundToRootView(
                    context,
                    (context as Activity).findViewById(R.id.rootView),
                    existingImagePath
                )
                return@withContext
            } else if (currentArtistDetails.albumImages!!.size > 3
                && currentArtistDetails.albumImages!![3].text.isNotBlank()
            ) {
                val imageURL = currentArtistDetails.albumImages!![3].text

                ImageManager.imageLoader(context, imageURL, artistImageView, fallbackIconRes)
                artistImageView.setOnClickListener {
                    ImageManager.showTransparentDialogWithImageOnClick(context, imageURL, fallbackIconRes)
                }

                BackgroundBuilderUI.setBackgroundToRootView(
                    context,
                    (context as Activity).findViewById(R.id.rootView),
                    imageURL
                )

                return@withContext
            }

            defaultArtistArtwork(artistImageView, fallbackIconRes)
        }
    }

    /**
     * The empty listener replaces any earlier one, so tapping the fallback icon no longer opens
     * the previous image's dialog.
     */
    internal suspend fun defaultArtistArtwork(
        artistImageView: ImageView,
        fallbackIconRes: Int,
    ) {
        withContext(Dispatchers.Main) {
            artistImageView.setImageResource(fallbackIconRes)
            artistImageView.setOnClickListener { }
        }
    }


}
