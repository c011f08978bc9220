/*
 * Drives a compact now-playing bar made of a title, previous, play/pause, next and play-mode
 * buttons, an artwork image and a loading spinner. bindListeners must be called first. It
 * registers named tasks with RepeatableTasks.TaskManager and attaches the click handlers. Each
 * task pairs a read of a MediaPlayerState flag with a main-UI callback that refreshes part of the
 * bar and then clears or resets that flag. Clicks change icons right away and send commands
 * through the MediaBrowserManager controller, so the bar shows the expected state before the
 * player reports it. unbind stops the metadata fetcher, resets the artwork loader and removes the
 * tasks by their keys.
 */
package app.player.controls

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import app.artistdetails.ArtistDetailsManager
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.media_player.models.MediaPlayerPlayMode
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Track
import com.zennerel.music_player.R
import app.externalaudio.ManageMediaPlayers
import app.mediabrowser.MediaBrowserManager
import app.menu.MenuControls
import app.metadata.MetadataFetcher
import radio.manager.OnlineRadioManager
import misatec.RepeatableTasks
import app.tracks.TracksListGenerator
import app.wallpaper.BackgroundBuilder
import java.util.UUID

/**
 * Holds the views of the bar; all state it reacts to lives in MediaPlayerState, MenuControls and
 * TracksListGenerator rather than in this class.
 */
class ShortNowPlayingControls(private val context: Context?, private val nowPlayingTitle: TextView, private val previousButton: ImageButton, private val playPauseButton: ImageButton, private val nextButton: ImageButton, private val playModeButton: ImageButton, private val artistImageView: ImageView, private val loadingTrackProgressBar: ProgressBar) {
    private val logTag = "ShortNowPlayingControls"
    /**
     * Each task key ends in a random UUID, so two instances register under different names and
     * removeTask in unbind only drops this instance's tasks.
     */
    private val playPauseUpdateKey = "shouldUpdatePlayPauseUI-${UUID.randomUUID()}"
    private val onlineRadioUpdateKey = "shouldUpdateOnlineRadioPlayControls-${UUID.randomUUID()}"
    private val trackDetailsUpdateKey = "shouldUpdateShortTrackDetailsUI-${UUID.randomUUID()}"
    private val errorStateUpdateKey = "shouldUpdateShortErrorState-${UUID.randomUUID()}"
    private val progressBarUpdateKey = "shouldUpdateShortLoadingTrackProgressBarUI-${UUID.randomUUID()}"
    /**
     * Constructing with a null context throws here, so the later context!! calls cannot fail on
     * null once an instance exists.
     */
    private val metadataFetcher = MetadataFetcher(context!!)
    private val artworkLoader = ArtistDetailsManager()

    fun bindListeners() {
        val taskManager = RepeatableTasks.TaskManager
        // The background function only reads the flag; the UI function refreshes navigation
        // enablement before the play/pause icon and then clears the flag so the work is not
        // repeated until the player sets it again.
        taskManager.enqueue(
            RepeatableTasks.TaskManager.TaskToExecute(
                name = playPauseUpdateKey,
                backgroundCallbackFunction = { MediaPlayerState.shouldUpdatePlayPauseControlsUI },
                mainUiCallbackFunction = {
                    updateNavigationControls()
                    updatePlayPauseUi()
                    MediaPlayerState.shouldUpdatePlayPauseControlsUI = false
                }
            )
        )
        // The flag is set to loadArtwork's result, not to false. If loadArtwork returns true, the
        // flag stays set and this update can run again; a false result clears it.
        taskManager.enqueue(
            RepeatableTasks.TaskManager.TaskToExecute(
                name = trackDetailsUpdateKey,
                backgroundCallbackFunction = { MediaPlayerState.shouldUpdateShortTrackDetailsUI },
                mainUiCallbackFunction = {
                    updatePlayModeIcon()
                    MediaPlayerState.shouldUpdateShortTrackDetailsUI = loadArtwork()
                }
            )
        )
        // Shows or hides the spinner for the current status, then clears the flag.
        taskManager.enqueue(
            RepeatableTasks.TaskManager.TaskToExecute(
                name = progressBarUpdateKey,
                backgroundCallbackFunction = { MediaPlayerState.shouldUpdateShortLoadingTrackProgressBarUI },
                mainUiCallbackFunction = {
                    updateLoadingState()
                    MediaPlayerState.shouldUpdateShortLoadingTrackProgressBarUI = false
                }
            )
        )
        nowPlayingTitle.setOnClickListener { _ ->
            Animations().alphaAnimation(
                from = 0,
                to = 1,
                time = 350,
                view = nowPlayingTitle
            )
            // Passes the now-playing menu id to MenuControls after starting the fade-in on the
            // title.
            MenuControls.handleMenuItemClick(context!!, R.id.nowPlayingMenu, true)
        }
        playPauseButton.setOnClickListener { _ ->
            togglePlayPause()
        }
        previousButton.setOnClickListener { _ ->
            animateClick(previousButton)
            // An empty or null sorted list means there is nothing to skip to, so a toast is shown
            // instead. Otherwise the pause icon is set before the skip command, ahead of any
            // status change from the player.
            if (TracksListGenerator.getSortedTracks() != null && TracksListGenerator.getSortedTracks()!!.size > 0) {
                playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
                playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
                MediaBrowserManager.getController()?.transportControls?.skipToPrevious()
            }
            else {
                Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
            }
        }
        nextButton.setOnClickListener { _ ->
            animateClick(nextButton)
            if (TracksListGenerator.getSortedTracks() != null && TracksListGenerator.getSortedTracks()!!.size > 0) {
                playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
                playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
                // Same guard as the previous button. The controller may be null, and then the skip
                // is silently not sent.
                MediaBrowserManager.getController()?.transportControls?.skipToNext()
            }
            else {
                Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
            }
        }
        // Cycles the mode STANDARD to SHUFFLE to REPEAT_TRACK and back to STANDARD, updating icon
        // and description with it. For example, a click while in SHUFFLE stores REPEAT_TRACK and
        // shows the loop icon. A null mode throws, and a mode name outside these three leaves
        // everything unchanged.
        playModeButton.setOnClickListener {
            animateClick(playModeButton)
            when (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName) {
                MediaPlayerPlayMode.STANDARD.modeName -> {
                    playModeButton.contentDescription = MediaPlayerPlayMode.SHUFFLE.modeName
                    playModeButton.setImageResource(R.drawable.outline_shuffle_red_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.SHUFFLE
                }
                MediaPlayerPlayMode.SHUFFLE.modeName -> {
                    playModeButton.contentDescription = MediaPlayerPlayMode.REPEAT_TRACK.modeName
                    playModeButton.setImageResource(R.drawable.outline_loop_red_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.REPEAT_TRACK
                }
                MediaPlayerPlayMode.REPEAT_TRACK.modeName -> {
                    playModeButton.contentDescription = MediaPlayerPlayMode.STANDARD.modeName
                    playModeButton.setImageResource(R.drawable.outline_arrow_right_alt_red_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.STANDARD
                }
            }
        }
    }

    fun unbind() {
        metadataFetcher.stop()
        artworkLoader.reset()

        val taskManager = RepeatableTasks.TaskManager
        taskManager.removeTask(playPauseUpdateKey)
        taskManager.removeTask(onlineRadioUpdateKey)
        taskManager.removeTask(trackDetailsUpdateKey)
        taskManager.removeTask(errorStateUpdateKey)
        taskManager.removeTask(progressBarUpdateKey)
    }

    /**
     * Maps the status string to the play/pause icon: pause while playing, play for paused,
     * stopped, not initialised and error. Only the playing branch and the fallback re-enable
     * previous and next; the other branches leave their enabled state as it was.
     */
    private fun updatePlayPauseUi() {
        if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PLAYING.status) {
            previousButton.isEnabled = true
            nextButton.isEnabled = true
            playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
            playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
        }
        else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PAUSED.status) {
            playPauseButton.contentDescription = MediaPlayerStatus.PAUSED.status
            playPauseButton.setImageResource(R.drawable.outline_play_arrow_red_36dp)
        }
        else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.NOT_INIT.status || MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.STOPPED.status) {
            playPauseButton.contentDescription = MediaPlayerStatus.STOPPED.status
            playPauseButton.setImageResource(R.drawable.outline_play_arrow_red_36dp)
        }
        else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.ERROR.status) {
            playPauseButton.contentDescription = MediaPlayerStatus.ERROR.status
            playPauseButton.setImageResource(R.drawable.outline_play_arrow_red_36dp)
        }
        else {
            // Any other status is shown the same way as playing
            previousButton.isEnabled = true
            nextButton.isEnabled = true
            playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
            playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
        }
    }

    /**
     * Recomputed on each play/pause update, because the selected menu and playing type can change
     * without a click on this bar.
     */
    private fun updateNavigationControls() {
        // Track navigation is unavailable on the online radio menu, and while radio plays outside the tracks and playlist menus
        val shouldDisableViews = (MenuControls.getSelectedMenuIdValue() != R.id.tracksViewMenu
                && MenuControls.getSelectedMenuIdValue() != R.id.playlistMenu
                && MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING)
                || MenuControls.getSelectedMenuIdValue() == R.id.onlineRadioMenu

        // Example: radio plays and the tracks menu is selected, so the first group is false and
        // the menu is not the radio menu, which keeps the buttons enabled. With the radio menu
        // selected, they are disabled whatever is playing.
        if (shouldDisableViews) {
            setViewEnabled(playModeButton, false)
            setViewEnabled(previousButton, false)
            setViewEnabled(nextButton, false)
        }
        else {
            setViewEnabled(playModeButton, true)
            setViewEnabled(previousButton, true)
            setViewEnabled(nextButton, true)
        }
    }

    /**
     * Sets the title and artwork for the current track and returns the loader's result. That
     * result decides whether the track-details flag stays set. It returns false when there is no
     * track, for playing types other than local and radio, and after any caught exception.
     */
    private fun loadArtwork(): Boolean {
        try {
            if (MediaPlayerState.currentTrack != null) {
                if (MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.LOCAL_PLAYING) {
                    // Local playback releases the metadata fetcher, while radio playback starts it
                    // further down.
                    metadataFetcher.release()
                    showTrackTitle(track = MediaPlayerState.currentTrack!!)
                    return try {
                        // A null current playlist throws here and is caught just below, so the
                        // method returns false instead of loading artwork.
                        val currentPlaylist = WexPlaylistLoader.currentPlaylist!!
                        artworkLoader.loadArtistArtwork(context!!, imageView = artistImageView, currentTrack = MediaPlayerState.currentTrack!!, currentPlaylist  = currentPlaylist, defaultArtworkRes = R.drawable.baseline_album_red_48dp, isPlayerScreen = true)
                    }
                    catch (ex: Exception) {
                        Log.d(logTag, "Error occurred when getting track artwork!", ex)
                        false
                    }
                }

                if (MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                    metadataFetcher.start()
                    updateTrackDetails(track = MediaPlayerState.currentTrack!!)
                    return try {
                        artworkLoader.loadRadioArtwork(context!!, imageView = artistImageView, currentTrack = MediaPlayerState.currentTrack!!, defaultArtworkRes = R.drawable.baseline_album_red_48dp, isPlayerScreen = true)
                    }
                    catch (ex: Exception) {
                        Log.d(logTag, "Error occurred when getting track artwork!", ex)
                        false
                    }
                }
            }
            else {
                // With no track and a stopped player, the bar goes back to its idle look: the
                // default title and album icon, no artwork description and the default or current
                // wallpaper.
                if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED) {
                    showPlayingNowTitle()
                    artistImageView.setImageResource(R.drawable.baseline_album_red_48dp)
                    // Replaces any earlier click handler on the image with one that does nothing.
                    artistImageView.setOnClickListener { _ ->  }
                    artistImageView.contentDescription = null
                    // The cast throws if the context is not an Activity; the outer catch then logs
                    // it and shows the error toast.
                    val activity = context as Activity
                    val rootView = activity.findViewById<View>(R.id.PlayMusicRootView)
                    BackgroundBuilder.setDefaultOrCurrentWallpaper(context, rootView)
                }
            }
        }
        catch (ex: Exception) {
            Log.d(logTag, "Exception occurred when setting short track details!", ex)
            Commons.showToast(context!!, context.getString(R.string.errorSettingShortTrackDetails))
        }
        return false
    }

    private fun updateTrackDetails(track: Track) {
        try {
            // Shows the track title unless the player is in error. The else branch only changes
            // the title when the status is ERROR.
            if (context != null && MediaPlayerState.mediaPlayerStatus != MediaPlayerStatus.ERROR) {
                nowPlayingTitle.text = track.title
            }
            else {
                showErrorTitle()
            }
        }
        catch (ex: Exception) {
            Log.d(logTag, "Error occurred when setting track details!", ex)
        }
    }

    private fun animateClick(view: View?) {
        if (view != null) {
            Animations().alphaAnimation(
                from = 0,
                to = 1,
                time = 350,
                view = view
            )
        }
    }

    /**
     * Each click first runs the fade animation, whether or not a command follows.
     */
    private fun togglePlayPause() {
        animateClick(playPauseButton)
        // While a player was created in the last two seconds, a click only runs the animation.
        if ((ManageMediaPlayers.companion.isActionAllowed("playPauseLogic"))) {
            val currentStatus = MediaPlayerState.mediaPlayerStatus

            // Playing leads to pause, and paused leads to the session's resume custom action. Any
            // other status, such as stopped, not initialised or error, starts fresh playback.
            if (currentStatus.status == MediaPlayerStatus.PLAYING.status) {
                playPauseButton.contentDescription = MediaPlayerStatus.PAUSED.status
                playPauseButton.setImageResource(R.drawable.outline_play_arrow_red_36dp)
                MediaBrowserManager.getController()?.transportControls?.pause()
            }
            else if (currentStatus.status == MediaPlayerStatus.PAUSED.status) {
                previousButton.isEnabled = true
                nextButton.isEnabled = true
                playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
                playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
                MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getResumeAction(), null)
            }
            else {
                // Same condition as in updateNavigationControls, so play does not start the track
                // list where navigation is disabled.
                val shouldDisableViews = (MenuControls.getSelectedMenuIdValue() != R.id.tracksViewMenu
                        && MenuControls.getSelectedMenuIdValue() != R.id.playlistMenu
                        && MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING)
                        || MenuControls.getSelectedMenuIdValue() == R.id.onlineRadioMenu
                // Plays the sorted track list with the session's play action and no extras. The
                // icon is switched to pause before the command is sent.
                if (TracksListGenerator.getSortedTracks() != null && TracksListGenerator.getSortedTracks()!!.size > 0 && !shouldDisableViews) {
                    previousButton.isEnabled = true
                    nextButton.isEnabled = true
                    playPauseButton.contentDescription = MediaPlayerStatus.PLAYING.status
                    playPauseButton.setImageResource(R.drawable.outline_pause_red_36dp)
                    MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getPlayAction(), null)
                }
                else {
                    // Fall back to a random cached radio station, played as a track
                    val randomStation = OnlineRadioManager.randomRadio
                    if (randomStation != null) {
                        // Station fields are mapped onto Track as the radio lists do: url becomes the
                        // stream url and favicon the stream image. Numeric fields are zero and artist
                        // and album are "N/A".
                        val track = Track(id = 0, title = randomStation.name, path = "", duration = 0, artist = "N/A", album = "N/A", streamUrl = randomStation.url, tags = randomStation.tags, country = randomStation.country, bitrate = 0, streamImageUrl = randomStation.favicon)
                        // The track is sent under the key "track" as a Serializable in the custom
                        // action extras, unlike the track-list play, which sends null extras.
                        val bundle = Bundle()
                        bundle.putSerializable("track", track)
                        MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getPlayAction(), bundle)
                    }
                    else {
                        // No tracks are available and no random station exists, so only a toast is
                        // shown and no command is sent.
                        Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
                    }
                }
            }
        }
    }

    /**
     * Disabled views are dimmed to 0.1 alpha and stop taking clicks. Enabling restores full
     * opacity.
     */
    private fun setViewEnabled(view: View, isEnabled: Boolean) {
        if (isEnabled) {
            view.alpha = 1.0f
        }
        else {
            view.alpha = 0.1f
        }
        view.isEnabled = isEnabled
        view.isClickable = isEnabled
    }

    /**
     * Acts only while stopped: hides the spinner, shows the title and sets the playing-now text.
     * Other statuses change nothing.
     */
    private fun showPlayingNowTitle() {
        if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED) {
            loadingTrackProgressBar.visibility = View.INVISIBLE
            nowPlayingTitle.visibility = View.VISIBLE
            nowPlayingTitle.text = context?.getString(R.string.playingNow)
        }
    }

    /**
     * Acts only in ERROR status, showing the stream-failed text in place of the spinner.
     */
    private fun showErrorTitle() {
        if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.ERROR) {
            loadingTrackProgressBar.visibility = View.INVISIBLE
            nowPlayingTitle.visibility = View.VISIBLE
            nowPlayingTitle.text = context?.getString(R.string.audioFileStreamFailed)
        }
    }

    /**
     * Used for local playback. Unlike updateTrackDetails, it does not check the context before
     * setting the title.
     */
    private fun showTrackTitle(track: Track) {
        try {
            if (MediaPlayerState.mediaPlayerStatus != MediaPlayerStatus.ERROR) {
                nowPlayingTitle.text = track.title
            }
            else {
                showErrorTitle()
            }
        }
        catch (ex: Exception) {
            Log.d(logTag, "Error occurred when setting track details!", ex)
        }
    }

    /**
     * PREPARING_TO_START shows the spinner and removes the title from layout. Playing, stopped and
     * paused bring the title back. Any other status, ERROR included, leaves visibility as it is.
     */
    private fun updateLoadingState() {
        if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PREPARING_TO_START) {
            loadingTrackProgressBar.visibility = View.VISIBLE
            nowPlayingTitle.visibility = View.GONE
        }
        else if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING
            || MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED
            || MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED) {
            loadingTrackProgressBar.visibility = View.INVISIBLE
            nowPlayingTitle.visibility = View.VISIBLE
        }
    }

    /**
     * Syncs the icon with a mode that may have been changed elsewhere. A null mode throws, and an
     * unknown mode name keeps the current icon.
     */
    private fun updatePlayModeIcon() {
        if (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName == MediaPlayerPlayMode.STANDARD.modeName) {
            playModeButton.contentDescription = MediaPlayerPlayMode.STANDARD.modeName
            playModeButton.setImageResource(R.drawable.outline_arrow_right_alt_red_36dp)
        }
        else if (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName == MediaPlayerPlayMode.SHUFFLE.modeName) {
            playModeButton.contentDescription = MediaPlayerPlayMode.SHUFFLE.modeName
            playModeButton.setImageResource(R.drawable.outline_shuffle_red_36dp)
        }
        else if (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName == MediaPlayerPlayMode.REPEAT_TRACK.modeName) {
            playModeButton.contentDescription = MediaPlayerPlayMode.REPEAT_TRACK.modeName
            playModeButton.setImageResource(R.drawable.outline_loop_red_36dp)
        }
    }
}
