package app.mediabrowser

import android.content.Context
import android.util.Log
import app.externalaudio.ManageMediaPlayers
import app.tracks.TracksListGenerator
import com.zennerel.common.Commons
import com.zennerel.core.media_player.models.MediaPlayerPlayMode
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.model.Track
import com.zennerel.music_player.R

/**
 * The player the media session drives. It chooses what to play (queue, play mode, history) and
 * hands the track to ManageMediaPlayers, which owns the players; pause, resume and seeking act on
 * ManageMediaPlayers' current player. Playback state is kept in MediaPlayerState.
 */
class WexMediaPlayer(val context: Context) {
    private val tag = "WexMediaPlayer"
    private val mediaPlayers = ManageMediaPlayers(context)

    /**
     * A null candidate falls back to a random track of the sorted list. If that is also null, a
     * toast is shown instead.
     */
    fun playTrack(trackCandidate: Track?, isPlayingFromHistory: Boolean) {
        val track = trackCandidate ?: TracksListGenerator.getRandomPlaylistTrack()
        if (track != null) {
            mediaPlayers.playTrack(track, isPlayingFromHistory)
        } else {
            Commons.showToast(context, context.getString(R.string.emptyFilterError))
        }
    }

    /**
     * Order of precedence: repeat mode replays, then the queue, then the sorted list by mode.
     * With nothing to play, a toast is shown.
     */
    fun next() {
        val sortedTracks = TracksListGenerator.getSortedTracks()
        if (MediaPlayerState.mediaNextTrackPlayerMode == MediaPlayerPlayMode.REPEAT_TRACK) {
            replayTrack()
        } else if (TrackQueueState.isQueueNotEmpty()) {
            playTrack(TrackQueueState.getNextTrackInQueue(), false)
        } else if (sortedTracks != null && sortedTracks.size > 0) {
            if (MediaPlayerState.mediaNextTrackPlayerMode == MediaPlayerPlayMode.STANDARD) {
                playStandard(sortedTracks)
            } else if (MediaPlayerState.mediaNextTrackPlayerMode == MediaPlayerPlayMode.SHUFFLE) {
                playTrack(TracksListGenerator.getRandomPlaylistTrack(), false)
            }
        } else {
            Commons.showToast(context, context.getString(R.string.emptyFilterError))
        }
    }

    private fun playStandard(sortedTracks: ArrayList<Track>) {
        val currentTrack = MediaPlayerState.currentTrack
        if (currentTrack == null) {
            playTrack(TracksListGenerator.getRandomPlaylistTrack(), false)
        } else {
            // The index after the current track wraps to the start; a track missing from the
            // list (-1) starts at the first one too.
            var nextIndex = TracksListGenerator.indexOfPathInPlaylist(currentTrack.path) + 1
            if (nextIndex >= sortedTracks.size) {
                nextIndex = 0
            }
            playTrack(sortedTracks[nextIndex], false)
        }
    }

    /**
     * History comes first and is played with isPlayingFromHistory = true. After that come the
     * queue, then a random track.
     */
    fun previous() {
        if (MediaPlayerState.mediaNextTrackPlayerMode == MediaPlayerPlayMode.REPEAT_TRACK) {
            replayTrack()
        } else {
            val trackFromHistory = PlayedHistoryState.getTrackFromHistory()
            if (trackFromHistory != null) {
                playTrack(trackFromHistory, true)
            } else if (TrackQueueState.isQueueNotEmpty()) {
                playTrack(TrackQueueState.getNextTrackInQueue(), false)
            } else {
                playTrack(TracksListGenerator.getRandomPlaylistTrack(), false)
            }
        }
    }

    private fun replayTrack() {
        playTrack(MediaPlayerState.currentTrack, false)
    }

    fun pause(isPausedFromUser: Boolean) {
        try {
            val player = ManageMediaPlayers.companion.currentPlayer
            if (player != null && player.isPlaying) {
                player.pause()
                MediaPlayerState.mediaPlayerStatus = MediaPlayerStatus.PAUSED
                MediaPlayerState.isPlayerPausedFromUser = isPausedFromUser

                MediaPlayerState.shouldUpdateTrackDetailsUI = true
                MediaPlayerState.shouldUpdateLoadingTrackProgressBarUI = true
                MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
                // The track has not changed, so artist info is not reloaded.
                MediaPlayerState.shouldUpdateArtistInfo = false
            }
        } catch (e: IllegalStateException) {
            Log.d(tag, "error on pause", e)
        }
    }

    fun resume() {
        try {
            val player = ManageMediaPlayers.companion.currentPlayer
            if (player != null && !player.isPlaying) {
                player.play()
                MediaPlayerState.mediaPlayerStatus = MediaPlayerStatus.PLAYING
                MediaPlayerState.isPlayerPausedFromUser = false

                MediaPlayerState.shouldUpdateTrackDetailsUI = true
                MediaPlayerState.shouldUpdateLoadingTrackProgressBarUI = true
                MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
                MediaPlayerState.shouldUpdateArtistInfo = false
            }
        } catch (e: IllegalStateException) {
            Log.d(tag, "error on resume", e)
        }
    }

    /**
     * The players are stopped and dropped; the repeating tasks stay, so playback can start again.
     */
    fun stop() {
        mediaPlayers.stop()

        MediaPlayerState.mediaPlayerStatus = MediaPlayerStatus.STOPPED
        MediaPlayerState.currentTrack = null
        MediaPlayerState.externalTrackToPlay = null
        // After a stop, the player counts as paused by the user and not by the call-state receiver.
        MediaPlayerState.isPlayerPausedFromUser = true
        MediaPlayerState.pausedFromCallStateReceiver = false

        Commons.cancelAllNotifications(context)

        MediaPlayerState.shouldUpdateTracksListUI = false
        MediaPlayerState.shouldUpdateRadioStationListUI = false

        MediaPlayerState.shouldUpdateTrackDetailsUI = true
        MediaPlayerState.shouldUpdateShortTrackDetailsUI = true
        MediaPlayerState.shouldUpdateLoadingTrackProgressBarUI = true
        MediaPlayerState.shouldUpdateShortLoadingTrackProgressBarUI = true
        MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
        MediaPlayerState.shouldUpdateArtistInfo = true
        MediaPlayerState.shouldUpdateVisualizer = true
    }

    /**
     * The shared position is set at once, so the seek bar shows it before the next progress tick.
     */
    fun seekTo(position: Long) {
        ManageMediaPlayers.companion.currentPlayer?.let {
            it.seekTo(position)
            ManageMediaPlayers.companion.setTrackPosition(position)
        }
    }

    // Steps by the player's own seek-forward increment.
    fun fastForward() {
        ManageMediaPlayers.companion.currentPlayer?.seekForward()
    }

    // Steps by the player's own seek-back increment.
    fun rewind() {
        ManageMediaPlayers.companion.currentPlayer?.seekBack()
    }

    /**
     * Stops the repeating tasks, drops the players and closes the played-tracks database.
     */
    fun release() {
        mediaPlayers.release()
    }
}
