/*
 * Picks which track to play and starts it on an AsyncPlay task, while pause, resume and stop act
 * on the shared mainPlayer and set the MediaPlayerState flags that tell the UI what to redraw.
 * Every public action except stop and destroy first checks isMediaPlayerFree and does nothing when
 * it is false. Next tries repeat-current, then the queue, then the filtered list in standard or
 * shuffle order; previous tries repeat-current, then history, then the queue, then a random track.
 * Only the latest AsyncPlay is kept, and stop and destroy call its onDestroy.
 */
package com.zennerel.core.media_player

import android.content.Context
import android.util.Log

import com.zennerel.activities.R
import com.zennerel.common.Commons.Companion.cancelAllNotifications
import com.zennerel.common.Commons.Companion.showToast
import com.zennerel.core.media_player.common.AudioCommons
import com.zennerel.core.media_player.common.AudioCommons.Companion.isMediaPlayerPlaying
import com.zennerel.core.media_player.interfaces.MediaPlayer
import com.zennerel.core.media_player.media_player.AsyncPlay
import com.zennerel.core.media_player.models.MediaPlayerPlayMode
import com.zennerel.core.media_player.models.MediaPlayerState.currentTrack
import com.zennerel.core.media_player.models.MediaPlayerState.externalTrackToPlay
import com.zennerel.core.media_player.models.MediaPlayerState.getMediaNextTrackPlayerMode
import com.zennerel.core.media_player.models.MediaPlayerState.isMediaPlayerFree
import com.zennerel.core.media_player.models.MediaPlayerState.mainPlayer
import com.zennerel.core.media_player.models.MediaPlayerState.manageMediaPlayerAvailability
import com.zennerel.core.media_player.models.MediaPlayerState.mediaPlayerStatus
import com.zennerel.core.media_player.models.MediaPlayerState.pausedFromCallStateReceiver
import com.zennerel.core.media_player.models.MediaPlayerState.playerPausedFromUser
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateArtistInfo
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateErrorState
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateLoadingTrackProgressBarUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdatePlayPauseUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateRadioStationListUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateTrackDetailsUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateTracksListUI
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateVisualizer
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track

class WexMediaPlayer(val context: Context) : MediaPlayer {
    private val tag = "WexMediaPlayer"
    /**
     * Set by each playTrack that finds a track, replacing any earlier task; stopMediaPlayer and
     * onDestroy reach only the task held here.
     */
    private var asyncPlay: AsyncPlay? = null

    /**
     * A null candidate is replaced by a random track, and if that is also null only a toast is
     * shown; manageMediaPlayerAvailability runs in both cases once the free check passes.
     */
    override fun playTrack(trackCandidate: Track?, isPlayingFromHistory: Boolean) {
        if (isMediaPlayerFree()) {
            var track = trackCandidate

            if (track == null) {
                track = WexTracksLoader.getRandomTrackToPlay()
            }

            if (track != null) {
                asyncPlay = AsyncPlay(context, track, isPlayingFromHistory).also { it.execute() }
            } else {
                showToast(context, context.getString(R.string.emptyFilterError))
            }

            manageMediaPlayerAvailability(context)
        }
    }

    override fun nextTrack() {
        if (isMediaPlayerFree()) {
            // Repeat mode wins over the queue and the filtered list, so next replays the current
            // track.
            if (getMediaNextTrackPlayerMode() == MediaPlayerPlayMode.REPEAT_TRACK) {
                replayTrack()
            } else if (TrackQueueState.isQueueNotEmpty()) {
                playTrack(TrackQueueState.getNextTrackInQueue(), false)
            } else if ((WexTracksLoader.getTracksFiltered() != null &&
                        WexTracksLoader.getTracksFiltered()!!.size > 0)
            ) {
                if (getMediaNextTrackPlayerMode() == MediaPlayerPlayMode.STANDARD) {
                    playStandard()
                } else if (getMediaNextTrackPlayerMode() == MediaPlayerPlayMode.SHUFFLE) {
                    playShuffle()
                }
            } else {
                showToast(context, context.getString(R.string.emptyFilterError))
            }
        }
    }

    private fun playShuffle() {
        playTrack(WexTracksLoader.getRandomTrackToPlay(), false)
    }

    private fun playStandard() {
        // With no current track there is no position to advance from, so a random track is played.
        if (currentTrack == null) {
            playTrack(WexTracksLoader.getRandomTrackToPlay(), false)
        } else {
            // For example, with five filtered tracks and the current one at index 4, this gives 5,
            // which is out of range and wraps to 0.
            var currentTrackNumber =
                WexTracksLoader.getFilteredIndexOfTrackByPath(currentTrack!!.path) + 1

            if (currentTrackNumber >= WexTracksLoader.getTracksFiltered()!!.size) {
                // go to first track in the list
                currentTrackNumber = 0;
            }

            playTrack(WexTracksLoader.getTracksFiltered()!![currentTrackNumber], false)
        }
    }

    override fun previousTrack() {
        if (isMediaPlayerFree()) {
            if (getMediaNextTrackPlayerMode() == MediaPlayerPlayMode.REPEAT_TRACK) {
                replayTrack()
            } else {
                // History is tried first and passed with isPlayingFromHistory set to true; the
                // queue and then a random track are the fallbacks.
                val trackFromHistory = PlayedHistoryState.getTrackFromHistory()
                if (trackFromHistory != null) {
                    playTrack(trackFromHistory, true)
                } else if (TrackQueueState.isQueueNotEmpty()) {
                    playTrack(TrackQueueState.getNextTrackInQueue(), false)
                } else {
                    playTrack(WexTracksLoader.getRandomTrackToPlay(), false)
                }
            }
        }
    }

    private fun replayTrack() {
        if (currentTrack != null) {
            playTrack(currentTrack, false)
        } else {
            playTrack(WexTracksLoader.getRandomTrackToPlay(), false)
        }
    }

    override fun pauseTrack(isPausedFromUser: Boolean) {

        if (isMediaPlayerFree()) {
            try {
                // Only a playing player is paused, so calling again while paused changes nothing.
                if (isMediaPlayerPlaying(mainPlayer)) {
                    mainPlayer!!.pause()
                    mediaPlayerStatus = MediaPlayerStatus.PAUSED

                    playerPausedFromUser = isPausedFromUser

                    // Asks the UI to redraw track details, the progress bar and the play/pause
                    // control, but not artist info or the error state.
                    shouldUpdateTrackDetailsUI = true
                    shouldUpdateLoadingTrackProgressBarUI = true
                    shouldUpdatePlayPauseUI = true
                    shouldUpdateArtistInfo = false
                    shouldUpdateErrorState = false
                }

            } catch (e: IllegalStateException) {
                // An IllegalStateException from the player is only logged, and the status and
                // flags stay as they were.
                Log.d(tag, "error on pauseTrack", e)
            }
        }
    }

    override fun resumeTrack() {

        if (isMediaPlayerFree()) {
            try {
                // Only a player that is not playing is started, and the pause no longer counts as
                // the user's.
                if (!isMediaPlayerPlaying(mainPlayer)) {
                    mainPlayer!!.start()
                    mediaPlayerStatus = MediaPlayerStatus.PLAYING
                    playerPausedFromUser = false

                    shouldUpdateTrackDetailsUI = true
                    shouldUpdateLoadingTrackProgressBarUI = true
                    shouldUpdatePlayPauseUI = true
                    shouldUpdateArtistInfo = false
                    shouldUpdateErrorState = false
                }

            } catch (e: IllegalStateException) {
                Log.d(tag, "error on resumeTrack", e)
            }
        }
    }

    /**
     * This is not gated by isMediaPlayerFree, so it runs even while the player is busy; the player
     * and task are stopped before the shared state is cleared.
     */
    override fun stopMediaPlayer() {
        AudioCommons.stopMediaPlayer(mainPlayer)

        asyncPlay?.onDestroy()

        mainPlayer = null
        mediaPlayerStatus = MediaPlayerStatus.STOPPED
        currentTrack = null
        externalTrackToPlay = null
        // After a stop, the player counts as paused by the user and not as paused by the call
        // state receiver.
        playerPausedFromUser = true
        pausedFromCallStateReceiver = false

        cancelAllNotifications(context)

        // List screens are not redrawn, while details, progress, play/pause, artist info and the
        // visualizer are.
        shouldUpdateTracksListUI = false
        shouldUpdateRadioStationListUI = false

        shouldUpdateTrackDetailsUI = true
        shouldUpdateLoadingTrackProgressBarUI = true
        shouldUpdatePlayPauseUI = true
        shouldUpdateArtistInfo = true
        shouldUpdateVisualizer = true
        shouldUpdateErrorState = false
    }

    /**
     * Reaches only the held task, and the shared player and state flags are left untouched.
     */
    override fun onDestroy() {
        asyncPlay?.onDestroy()
    }
}
