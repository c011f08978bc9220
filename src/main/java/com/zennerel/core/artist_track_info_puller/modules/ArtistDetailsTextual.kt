/*
 * Looks up a track's artist bio and top tracks and shows them in a holder of text views, without
 * blocking the main thread. asyncGetAndSetArtistTextDetails runs on a background coroutine and
 * picks a status from one of several sources: the shared SearchForArtistInfo.currentArtistDetails,
 * the cache, the connection and a database setting, or the web calls in getArtistDetails. updateUI
 * then switches to the main thread to render that status. Rendering reads
 * SearchForArtistInfo.currentArtistDetails, so every path that reports PASSED stores its details
 * there first. The spinner and main layout swap visibility: the layout is hidden while loading and
 * shown again after either a filled or a fallback display.
 */
package com.zennerel.core.artist_track_info_puller.modules

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View

import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.connection.Connection
import com.zennerel.core.artist_track_info_puller.SearchForArtistInfo
import com.zennerel.core.artist_track_info_puller.api.GetArtistTrackInfoAPI
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTextViewHolder
import com.zennerel.core.artist_track_info_puller.models.ArtistPullerStatusEnum
import com.zennerel.core.local_database.ArtistDetailsPullerDataBase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Textual artist and track info getter.
 */
class ArtistDetailsTextual{

    /**
     * Debug info.
     */
    val tag = "ArtistDetailsTextual"

    /**
     * Holds the most recent lookup coroutine so the next call can cancel it.
     */
    private var job: Job? = null

    /**
     * Shared by the loading and success displays for their 250 ms fade-in.
     */
    private val animation = Animations()

    /**
     * Reads and stores artist details per artist name; getArtistDetails writes each web result
     * into it.
     */
    var artistDetailsCache = ArtistDetailsCache()

    /**
     * API for artist and track info.
     */
    private var getArtistTrackInfoAPI = GetArtistTrackInfoAPI()

    /**
     * Coroutine scope.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)


    /**
     * Async gets track and artist info and statuses from webs.
     *
     * @param context Application context.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    fun asyncGetAndSetArtistTextDetails(context: Context,
                                         trackToSearch: String,
                                         artistToSearch: String,
                                         artistDetailsTextViewHolder: ArtistDetailsTextViewHolder) {

            // Each call cancels any earlier lookup, so its late result cannot overwrite this one,
            // and keeps the new coroutine in job.
            job?.cancel()
            // Runs on Dispatchers.Default, so every view change below goes through
            // withContext(Dispatchers.Main).
            job = scope.launch trackInfoPuller@{

                val artistPullerStatusEnum: ArtistPullerStatusEnum

                // Details must already be stored before the first call, since the !! throws on
                // null.
                val currentArtistDetails = SearchForArtistInfo.currentArtistDetails!!

                // Decides from the stored details and the requested track and artist whether a new
                // lookup is needed; when it is not, the stored details are shown again.
                val continueSearch = ArtistDetailsCommons.shouldContinueSearch(
                    currentArtistDetails, trackToSearch, artistToSearch)

                if (!continueSearch) {
                    // If existing track info/API failed status is the same as searching for the same track,
                    // just return.
                    artistPullerStatusEnum = ArtistPullerStatusEnum.DO_NOT_CHANGE
                }
                else {
                    // While fetching data, show a loading text on textview.
                    pendingArtistTextDetails(context, artistDetailsTextViewHolder)

                    // This local shadows the cache field of the same name for the rest of the
                    // block; a null result throws here.
                    val artistDetailsCache = artistDetailsCache.getArtistDetails(context, artistToSearch)!!

                    val artistInfoFromCache = artistDetailsCache.artistInfo!!
                    // A cached entry counts only with a non-blank bio and at least one top track;
                    // otherwise the connection and web path are tried.
                    if (artistInfoFromCache.isNotBlank() && artistDetailsCache.topTracks!!.isNotEmpty()) {

                        SearchForArtistInfo.currentArtistDetails = artistDetailsCache

                        artistPullerStatusEnum = ArtistPullerStatusEnum.PASSED

                        Log.d(tag, "Got artist details from cache!")
                    }
                    else if (!Connection.checkForInternet(context)  // Internet is off, nothing to do.
                    || ArtistDetailsPullerDataBase().getArtistDetailsPuller(context) != 1) {
                        artistPullerStatusEnum = ArtistPullerStatusEnum.FAILED
                    }
                    else{
                        artistPullerStatusEnum = getArtistDetails(context, artistToSearch, trackToSearch)
                    }
                }

                // Runs for every status chosen above, so the loading text is always replaced by a
                // result, a fallback or a log entry.
                updateUI(context, artistPullerStatusEnum, artistDetailsTextViewHolder)
            }
    }

    /**
     * Gets artist info and statuses from web.
     *
     * @param context Application context.
     * @param artistToSearch Artist name to search for from the web.
     * @param trackToSearch Track name to search for from web.
     */
    private suspend fun getArtistDetails(context: Context, artistToSearch: String,
                                trackToSearch: String) : ArtistPullerStatusEnum{

        // An artist name of "" or "<unknown>" triggers the track-based lookup below; for example,
        // artist "<unknown>" with track "Song" asks getArtistFromTrack to resolve both names.
        val artistDetails = if (artistToSearch.isNotEmpty()
    && artistToSearch !=  "<unknown>") {         // Otherwise the artist is looked up from the track name.
            ArtistDetails().apply {
                track = trackToSearch
                artist = artistToSearch
            }
        }
        else {
            val artistDetailsFromTrack = getArtistTrackInfoAPI.getArtistFromTrack(context, trackToSearch)

            // If either name comes back empty, the lookup stops here as FAILED, before any bio or
            // top-track request is made.
            if(artistDetailsFromTrack.track.isEmpty() || artistDetailsFromTrack.artist.isEmpty()){
                return ArtistPullerStatusEnum.FAILED
            }

            artistDetailsFromTrack
        }

        val artist = artistDetails.artist

        // Both requests use the resolved artist name; the track name is only kept on the object.
        artistDetails.apply {
            artistInfo = getArtistTrackInfoAPI.getArtistBio(context, artist)
            topTracks = getArtistTrackInfoAPI.getArtistTopTracks(context, artist)
        }

        // Published before caching so that setArtistTextDetails, called later from updateUI,
        // renders exactly these details.
        SearchForArtistInfo.currentArtistDetails = artistDetails

        // Stored whatever the bio and top tracks hold; an entry with a blank bio or no tracks
        // fails the cache check in asyncGetAndSetArtistTextDetails and is looked up again next
        // time.
        artistDetailsCache.setArtistDetails(context, artistDetails)

        // PASSED here does not mean the bio or tracks are non-empty; setArtistTextDetails checks
        // again and falls back if either is missing.
        return ArtistPullerStatusEnum.PASSED
    }

    /**
     * Updates ui according to ArtistPullerSuccess Enum.
     */
    private suspend fun updateUI(context: Context, artistPullerStatusEnum: ArtistPullerStatusEnum,
                         artistDetailsTextViewHolder: ArtistDetailsTextViewHolder){

        // Text views are touched only on the main thread, while callers run on the Default
        // dispatcher.
        withContext(Dispatchers.Main) {
            when (artistPullerStatusEnum) {
                ArtistPullerStatusEnum.PASSED -> {
                    setArtistTextDetails(context, artistDetailsTextViewHolder)
                }
                ArtistPullerStatusEnum.DO_NOT_CHANGE -> {
                    Log.d(
                        tag,
                        "Artist is the same as previous, no API calls are done, " +
                                "just updating UI!"
                    )

                    // Same rendering as PASSED, using the details already held in
                    // SearchForArtistInfo.
                    setArtistTextDetails(context, artistDetailsTextViewHolder)
                }

                ArtistPullerStatusEnum.FAILED -> {
                    Log.d(tag, "Artist fetching failed! Failing back to default.")
                    fallbackArtistTextDetails(context, artistDetailsTextViewHolder)
                }

                else -> {
                    // Any other enum value only logs, leaving the loading text and spinner as they
                    // are.
                    Log.d(tag, "Artist details got unknown result. Result: $artistPullerStatusEnum")
                }
            }
        }
    }

    /**
     * Updates loading text to artist information for textviews.
     *
     * @param context Application context.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    private suspend fun pendingArtistTextDetails(context: Context,
                                         artistDetailsTextViewHolder: ArtistDetailsTextViewHolder){

        // Suspends the caller until the views are reset, so the loading text appears before the
        // cache and web work starts.
        withContext(Dispatchers.Main){

            hideViewsBeforeLoading(artistDetailsTextViewHolder)

            // Clears and hides the enable/disable text left by an earlier fallback display.
            artistDetailsTextViewHolder.artistDetailsEnableDisableTextView!!.text = ""
            artistDetailsTextViewHolder.artistDetailsEnableDisableTextView.visibility = View.GONE

            artistDetailsTextViewHolder.artistInfoTextView!!.text = context.getString(R.string.loading)
            // The top-tracks view is optional in the holder, hence the safe call.
            artistDetailsTextViewHolder.topTracksTextView?.text = context.getString(R.string.loading)

            if (artistDetailsTextViewHolder.mainArtistLayout!!.isShown) {
                animation.alphaAnimation(0, 1, 250, artistDetailsTextViewHolder.mainArtistLayout)
            }
        }
    }

    /**
     * Updates artist information for textviews.
     *
     * @param context Application context.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    fun setArtistTextDetails(context: Context, artistDetailsTextViewHolder: ArtistDetailsTextViewHolder) {
        // Called for both PASSED and DO_NOT_CHANGE; a blank bio such as "   ", or an empty
        // top-track list, takes the fallback display instead.
        if (SearchForArtistInfo.currentArtistDetails!!.artistInfo!!.isBlank()
            || SearchForArtistInfo.currentArtistDetails!!.topTracks!!.isEmpty()) {
            fallbackArtistTextDetails(context, artistDetailsTextViewHolder)
        }
        else{
            artistDetailsTextViewHolder.artistDetailsEnableDisableTextView!!.text = ""
            artistDetailsTextViewHolder.artistDetailsEnableDisableTextView.visibility = View.GONE

            artistDetailsTextViewHolder.artistInfoTextView!!.isClickable = true
            // LinkMovementMethod lets links in the HTML text be tapped.
            artistDetailsTextViewHolder.artistInfoTextView.movementMethod = LinkMovementMethod.getInstance()

            artistDetailsTextViewHolder.artistInfoTextView.text = ArtistDetailsCommons
                .getHtmlString(SearchForArtistInfo.currentArtistDetails!!.artistInfo!!)

            // Holders without a top-tracks view skip building the list entirely.
            if(artistDetailsTextViewHolder.topTracksTextView != null) {
                val builtTopTracks = ArtistDetailsCommons
                    .buildTopTracks(context, SearchForArtistInfo.currentArtistDetails!!)

                artistDetailsTextViewHolder.topTracksTextView.isClickable = true
                artistDetailsTextViewHolder.topTracksTextView.movementMethod = LinkMovementMethod.getInstance()

                artistDetailsTextViewHolder.topTracksTextView.text = ArtistDetailsCommons
                    .getHtmlString(builtTopTracks)
            }

            if (artistDetailsTextViewHolder.mainArtistLayout!!.isShown) {
                animation.alphaAnimation(0, 1, 250, artistDetailsTextViewHolder.mainArtistLayout)
            }
        }

        // Runs after both branches, so the spinner is hidden even when the fallback was chosen.
        showViewsAfterLoading(artistDetailsTextViewHolder)
    }

    /**
     * Fallbacks artist information for textviews.
     *
     * @param context Application context.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    fun fallbackArtistTextDetails(context: Context,
                                  artistDetailsTextViewHolder: ArtistDetailsTextViewHolder) {

        // Shows the artistDetailsEnableDisableText string and sets both info views to the
        // not_available text.
        artistDetailsTextViewHolder.artistDetailsEnableDisableTextView!!.text =
            context.getString(R.string.artistDetailsEnableDisableText)
        artistDetailsTextViewHolder.artistDetailsEnableDisableTextView.visibility = View.VISIBLE

        artistDetailsTextViewHolder.artistInfoTextView!!.text = context.getString(R.string.not_available)
        artistDetailsTextViewHolder.topTracksTextView?.text = context.getString(R.string.not_available)

        if (artistDetailsTextViewHolder.mainArtistLayout!!.isShown) {
            val animation = Animations()

            // This fade lasts 1250 ms, against 250 ms for the loading and loaded states.
            animation.alphaAnimation(0, 1, 1250, artistDetailsTextViewHolder.mainArtistLayout)
        }

        showViewsAfterLoading(artistDetailsTextViewHolder)
    }

    /**
     * Make views visible after loading.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    private fun showViewsAfterLoading(artistDetailsTextViewHolder: ArtistDetailsTextViewHolder){
        artistDetailsTextViewHolder.mainArtistLayout?.visibility = View.VISIBLE
        // Hidden on both the success and fallback paths, ending the loading state begun in
        // hideViewsBeforeLoading.
        artistDetailsTextViewHolder.loadingArtistDetailsSpinner.visibility = View.GONE
    }

    /**
     * Make views INVISIBLE before loading.
     * @param artistDetailsTextViewHolder Textviews holder.
     */
    private fun hideViewsBeforeLoading(artistDetailsTextViewHolder: ArtistDetailsTextViewHolder){
        artistDetailsTextViewHolder.loadingArtistDetailsSpinner.visibility = View.VISIBLE
        // INVISIBLE keeps the layout's space, so the surrounding views do not shift when it is
        // shown again.
        artistDetailsTextViewHolder.mainArtistLayout?.visibility = View.INVISIBLE
    }
}
