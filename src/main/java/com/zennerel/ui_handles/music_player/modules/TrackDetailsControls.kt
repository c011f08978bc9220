/*
 * Keeps a music player's track-detail views (title, artist, album, playlist label, artwork and
 * loading spinner) in step with the shared MediaPlayerState flags. It does this by polling the
 * flags once a second on the main thread. initiate starts a self-reposting Runnable that checks
 * three flags in a fixed order and dispatches to the track-details, loading-bar and error
 * updaters. updateTrackDetails clears its flag on every run, while the loading and error updaters
 * clear theirs only once the status reaches a state they handle, so they retry each tick until
 * then. onDestroy must be called to stop the loop, since the posted Runnable keeps this object and
 * its views reachable.
 */
package com.zennerel.ui_handles.music_player.modules

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.zennerel.activities.R
import com.zennerel.common.Commons.Companion.showToast
import com.zennerel.common.animation.Animations
import com.zennerel.common.file_path.FilePath
import com.zennerel.common.formaters.Formatter
import com.zennerel.common.image_manager.ImageManager.Companion.imageLoader
import com.zennerel.common.image_manager.ImageManager.Companion.showTransparentDialogWithImageOnClick
import com.zennerel.core.artist_track_info_puller.SearchForArtistInfo.Companion.currentArtistDetails
import com.zennerel.core.artist_track_info_puller.SearchForArtistInfo.Companion.getAndSetArtistArtwork
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState.currentPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState.currentTrack
import com.zennerel.core.media_player.models.MediaPlayerState.mediaPlayerStatus
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateErrorState
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateLoadingTrackProgressBarUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateTrackDetailsUI
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader.Companion.currentlyActivePlaylist
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader.Companion.folderPlaylists
import com.zennerel.model.Playlist
import com.zennerel.model.Track
import com.zennerel.ui_handles.background_builder.BackgroundBuilderUI.Companion.setBackgroundToRootView
import java.io.File

class TrackDetailsControls(
    private val context: Context?,
    private val nowPlayingTitle: TextView,
    private val playlistName: TextView,
    private val artistName: TextView,
    private val albumName: TextView,
    private val currentTrackImageView: ImageView,
    private val loadingTrackProgressBar: ProgressBar
) {
    private val tag = "TrackDetailsControls"
    private val animation = Animations()

    /**
     * Bound to the main looper so every tick touches the views on the UI thread; initiate posts to
     * it and onDestroy empties it.
     */
    private val trackDetailsHandler = Handler(Looper.getMainLooper())
    /**
     * The Runnable is run once directly, so the first check happens synchronously inside initiate
     * and later checks come every 1000 ms; calling initiate twice starts two loops on this
     * handler.
     */
    fun initiate() {
        trackDetailsHandler.apply {
            // An anonymous object rather than a lambda, so that this inside run is the Runnable
            // itself and postDelayed can re-post it.
            object : Runnable {
                override fun run() {
                    if (shouldUpdateTrackDetailsUI) {
                        updateTrackDetails()
                    }
                    if (shouldUpdateLoadingTrackProgressBarUI) {
                        updateLoadingProgressBar()
                    }
                    if (shouldUpdateErrorState) {
                        updateErrorState()
                    }
                    // Re-posted whether or not any flag was set, so the loop keeps running until
                    // onDestroy removes it.
                    postDelayed(this, 1000)
                }
            }.run()
        }
    }

    private fun updateTrackDetails() {
        try {
            // A non-null track with any status other than STOPPED takes the playing path, where
            // types other than local or radio do nothing; otherwise updateDefaultStoppedState
            // runs, and it acts only on STOPPED, so a null track with another status leaves the
            // views as they are.
            if (currentTrack != null && mediaPlayerStatus != MediaPlayerStatus.STOPPED) {
                when (currentPlayingType) {
                    MediaPlayerPlayingType.LOCAL_PLAYING ->
                        updateLocalTrackDetails(currentTrack!!)

                    MediaPlayerPlayingType.ONLINE_RADIO_PLAYING ->
                        updateTrackDetailsOnlineStreaming(currentTrack!!)

                    else -> {}
                }
            } else {
                updateDefaultStoppedState()
            }
        } catch (e: Exception) {
            Log.d(tag, "Exception occurred when setting track details!", e)
            showToast(context!!, context.getString(R.string.errorSettingTrackDetails))
        }
        // Cleared even after an exception, so a failed update is not retried until other code sets
        // the flag again.
        shouldUpdateTrackDetailsUI = false
    }

    private fun updateLocalTrackDetails(track: Track) {
        try {
            nowPlayingTitle.text = track.title
            artistName.text = track.artist
            albumName.text = track.album
            // For example, parentFolderName "Rock" and size 12 give "Rock - 12 " followed by the
            // tracks string; a null active playlist throws here, leaving the title, artist and
            // album already set and the old playlist label in place.
            playlistName.text =
                "${currentlyActivePlaylist!!.parentFolderName} - ${currentlyActivePlaylist!!.size} ${
                    context!!.getString(
                        R.string.tracks
                    )
                }"
        } catch (e: Exception) {
            Log.d(tag, "Error occurred when setting track details!", e)
        }

        //check if current track image view is shown and then set the image
        try {
            // isShown is true only when the view and all its ancestors are visible, so artwork is
            // not loaded while the image is hidden.
            if (currentTrackImageView.isShown) {
                setCurrentLocalTrackImage(
                    currentTrackImageView,
                    track,
                    currentlyActivePlaylist!!
                )
            }
        } catch (e: Exception) {
            Log.d(tag, "Error occurred when getting track artwork!", e)
        }
    }

    private fun setCurrentLocalTrackImage(
        imageView: ImageView,
        currentTrack: Track,
        currentPlaylist: Playlist
    ) {
        // The contentDescription is used as a marker of which artist's artwork is loaded, so
        // consecutive tracks by the same artist keep the current image and skip the reload; a null
        // currentArtistDetails throws and is logged by the caller.
        if (currentArtistDetails!!.artist != currentTrack.artist || imageView.contentDescription == null) {
            animation.alphaAnimation(0, 1, 1500, currentTrackImageView)

            // The playlist's own image, turned into a content URI string, wins when its path is
            // non-blank; otherwise folderPlaylists is searched for an image matching the track.
            val imagePath =
                if (currentPlaylist.imagePath.isNotBlank()) "${FilePath.getImageContentUri(
                    context!!,
                    File(currentPlaylist.imagePath)
                )}" else
                    FilePath.findImagePathForTrackInPlaylists(
                        context!!, currentTrack, folderPlaylists!!
                    )

            getAndSetArtistArtwork(
                context,
                imagePath,
                currentTrack.title!!,
                currentTrack.artist!!,
                imageView,
                R.drawable.baseline_album_white_48dp
            )
            // Set only after the artwork call returns, so if a null title or artist throws first,
            // the marker stays unchanged and the next update tries again.
            imageView.contentDescription = currentTrack.artist
        }
    }

    private fun updateTrackDetailsOnlineStreaming(track: Track) {
        //set track details
        try {
            // With a null context and ERROR status this falls back to updateErrorState; with a
            // null context and any other status the text is left unchanged.
            if (context != null) {
                nowPlayingTitle.text = track.title
                // In radio mode the artist slot shows the station's formatted tags and the album
                // slot its country.
                artistName.text = Formatter.formatRadioStationTags(context, track.tags)
                albumName.text = track.country
                playlistName.text = context.getString(R.string.onlineRadio)
            } else if (mediaPlayerStatus == MediaPlayerStatus.ERROR) {
                updateErrorState()
            }
        } catch (e: Exception) {
            Log.d(tag, "Error occurred when setting track details!", e)
        }

        //try to set online radio station artwork
        try {
            if (context != null) if (currentTrackImageView.isShown)
                setCurrentOnlineRadioImage(context, currentTrackImageView, track)
        } catch (e: Exception) {
            Log.d(tag, "Error occurred when setting online radio artwork!", e)
        }
    }

    private fun setCurrentOnlineRadioImage(
        context: Context,
        imageView: ImageView,
        currentTrack: Track
    ) {
        // Unlike the local path there is no same-artist check, so this runs on every track-details
        // update; a null image throws and is logged by the caller.
        if (currentTrack.image!!.isNotBlank()) {
            context.imageLoader(
                currentTrack.image!!,
                currentTrackImageView,
                R.drawable.twotone_radio_white_24dp
            )

            imageView.setOnClickListener {
                context.showTransparentDialogWithImageOnClick(
                    currentTrack.image!!,
                    R.drawable.twotone_radio_white_24dp
                )
            }
            // The Context must be an Activity holding R.id.rootView; any other Context throws
            // ClassCastException, which the caller logs.
            val rootContainerLayout = (context as Activity).findViewById<View>(R.id.rootView)
            setBackgroundToRootView(context, rootContainerLayout, currentTrack.image!!)
        } else {
            imageView.setImageResource(R.drawable.twotone_radio_white_24dp)
            // The empty listener replaces the one that opened the image dialog, so tapping the
            // placeholder does nothing.
            imageView.setOnClickListener {}
            val rootContainerLayout = (context as Activity).findViewById<View>(R.id.rootView)
            setBackgroundToRootView(context, rootContainerLayout)
        }
    }

    /**
     * Resets the placeholder texts and also makes the labels visible again, since the loading
     * state may have hidden them; with a null context each text becomes null and the TextView
     * shows nothing.
     */
    private fun updateDefaultStoppedState() {
        if (mediaPlayerStatus == MediaPlayerStatus.STOPPED) {
            loadingTrackProgressBar.isInvisible = true

            playlistName.visibility = View.VISIBLE
            playlistName.text = context?.getString(R.string.playlist_all_tracks)

            artistName.visibility = View.VISIBLE
            artistName.text = context?.getString(R.string.artistName)

            albumName.visibility = View.VISIBLE
            albumName.text = context?.getString(R.string.albumName)

            nowPlayingTitle.text = context?.getString(R.string.playingNow)

            currentTrackImageView.setImageResource(R.drawable.baseline_album_white_48dp)
            // This drops any dialog-opening listener left from radio artwork.
            currentTrackImageView.setOnClickListener {}
        }
    }

    private fun updateLoadingProgressBar() {
        // isInvisible keeps the hidden labels' layout space, so the layout does not shift while
        // the spinner shows; the flag stays set here, so polling continues until the status
        // becomes PLAYING, STOPPED or PAUSED.
        if (mediaPlayerStatus == MediaPlayerStatus.PREPARING_TO_START) {
            loadingTrackProgressBar.isVisible = true
            playlistName.isInvisible = true
            artistName.isInvisible = true
            albumName.isInvisible = true

            nowPlayingTitle.text = context?.getString(R.string.loadingMightTakeAWhile)

        } else if (mediaPlayerStatus == MediaPlayerStatus.PLAYING ||
            mediaPlayerStatus == MediaPlayerStatus.STOPPED || mediaPlayerStatus == MediaPlayerStatus.PAUSED
        ) {
            loadingTrackProgressBar.isInvisible = true
            playlistName.visibility = View.VISIBLE
            artistName.visibility = View.VISIBLE
            albumName.visibility = View.VISIBLE

            // Any status not listed, such as ERROR, leaves the flag set and the views unchanged.
            shouldUpdateLoadingTrackProgressBarUI = false
        }

    }

    private fun updateErrorState() {
        // The flag is cleared only inside this branch, so a set flag waits, tick after tick, for
        // the status to reach ERROR.
        if (mediaPlayerStatus == MediaPlayerStatus.ERROR) {
            loadingTrackProgressBar.isInvisible = true

            playlistName.visibility = View.VISIBLE
            playlistName.text = context?.getString(R.string.tire)

            artistName.visibility = View.VISIBLE
            artistName.text = context?.getString(R.string.tire)

            albumName.visibility = View.VISIBLE
            albumName.text = context?.getString(R.string.tire)

            nowPlayingTitle.text = context?.getString(R.string.audioFileStreamFailed)

            shouldUpdateErrorState = false
        }
    }

    fun onDestroy() {
        // A null token removes every pending callback on this handler, including loops started by
        // repeated initiate calls.
        trackDetailsHandler.removeCallbacksAndMessages(null)
    }
}
