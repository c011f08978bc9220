/*
 * Loads one track on a new MediaPlayer off the main thread and, once it is prepared, publishes it
 * as the shared mainPlayer in MediaPlayerState. onPreExecute starts a 30-second timeout and marks
 * the shared state as preparing. doInBackground picks the stream or local path from streamUrl;
 * each path stops or hands off the old player, registers prepared and error listeners, then calls
 * the blocking prepare(). onPostExecute cancels the timer and raises either the success or the
 * error UI flags. Two main-looper polling loops in the companion object watch local track progress
 * and stream stalls; shared start flags limit each to one running loop.
 */
package com.zennerel.core.media_player.media_player

import android.content.Context
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zennerel.core.local_database.PlayedTracksDataBase
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.afx.AfxCrossFadeManager
import com.zennerel.core.media_player.common.AudioCommons.Companion.isMediaPlayerPlaying
import com.zennerel.core.media_player.common.AudioCommons.Companion.stopMediaPlayer
import com.zennerel.core.media_player.media_session.AudioFocusManager
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState.currentPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState.currentTrack
import com.zennerel.core.media_player.models.MediaPlayerState.isMediaPlayerFree
import com.zennerel.core.media_player.models.MediaPlayerState.isPlayerPausedFromUser
import com.zennerel.core.media_player.models.MediaPlayerState.mainPlayer
import com.zennerel.core.media_player.models.MediaPlayerState.mediaPlayerStatus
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
import com.zennerel.model.Track
import com.zennerel.ui_handles.music_player.modules.EqualizerControls
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Each instance plays one track once, since an AsyncTask can only be executed once; a new play
 * needs a new instance.
 */
class AsyncPlay : AsyncTask<Void, Void, Void> {

    /**
     * Nullable: when null, doInBackground does nothing and onPostExecute falls into the error
     * path, while both prepared listeners dereference it with !!.
     */
    private val context: Context?
    private val track: Track
    /**
     * Passed to PlayedHistoryState.setTrackToHistory when a local track is prepared; stream tracks
     * never use it.
     */
    private val isPlayingFromHistory: Boolean

    /**
     * Created in onPreExecute and cancelled in onPostExecute or onDestroy, whichever comes first.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Player built by this task; the prepared listeners promote it to mainPlayer, or wrap it
     * through the crossfade manager.
     */
    private var localMediaPlayer: MediaPlayer? = null

    internal val tag = "AsyncPlayAlpha"
    /**
     * In seconds: asyncTimeout multiplies it by 1000, so 30 becomes a 30000 ms countdown.
     */
    private val loadingPlayingTrackTimeout = 30L

    companion object {
        /**
         * Stream position in milliseconds from the previous stall check; shared by every instance
         * and reset to 0 whenever a stall check is requested.
         */
        private var previousMediaPlayerPosition = 0L
        /**
         * True means a new progress loop may start; a running loop sets it false, and a true value
         * makes an existing loop skip all its actions.
         */
        internal var shouldStartTrackProgressHandler = true
        /**
         * Shared by all instances, so removeCallbacksAndMessages(null) from any task also cancels
         * loops started by earlier tasks; posts run on the main thread.
         */
        internal val trackProgressHandler = Handler(Looper.getMainLooper())
        private var shouldStartOnlineStreamMediaPlayerStuckHandler = true
        private val isOnlineStreamMediaPlayerStuckHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Per-task instance used by the local prepared listener; the progress loop uses the companion
     * isCrossFadeEnabled instead.
     */
    private val crossFadeManager = AfxCrossFadeManager()

    constructor(context: Context?, track: Track, isPlayingFromHistory: Boolean) {
        this.context = context
        this.track = track
        this.isPlayingFromHistory = isPlayingFromHistory
    }

    override fun onPreExecute() {
        // onPreExecute runs on the thread that calls execute, normally the main thread, which
        // gives the CountDownTimer a looper to tick on.
        countDownTimer = asyncTimeout(this)
        mediaPlayerStatus = MediaPlayerStatus.PREPARING_TO_START
        isPlayerPausedFromUser = false
        shouldUpdateLoadingTrackProgressBarUI = true
        // doInBackground and the listeners read the shared currentTrack, not the track field, so
        // it must be set here first.
        currentTrack = track
    }

    private fun asyncTimeout(asyncObject: AsyncPlay) : CountDownTimer {
        // The 5000 ms tick does nothing, so only onFinish matters: 30 × 1000 = 30000 ms after
        // start.
        val timer = object : CountDownTimer(loadingPlayingTrackTimeout * 1000, 5000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                Log.d(tag, "Checking if async job maybe got stuck, if so we need to fallback to some state!")
                // Status stays RUNNING until onPostExecute has run, so the fallback fires only if
                // loading is still in progress after 30 s.
                if (asyncObject.status == Status.RUNNING) {
                    Log.d(tag, "Stop media player as loading timed out!")
                    // Only the player this task built is stopped; mainPlayer is left as it is.
                    stopMediaPlayer(localMediaPlayer)
                    errorState()
                }
            }
        }
        timer.start()
        return timer
    }

    override fun doInBackground(vararg voidParams: Void?): Void? {
        // Without a context or track no player is built; status is then left as
        // PREPARING_TO_START, which onPostExecute treats as an error.
        if (context != null && currentTrack != null) {
            try {
                // A non-null streamUrl selects the radio path, otherwise the track's file path is
                // played.
                if (currentTrack!!.streamUrl != null) { // Handle online radio stream
                    handleOnlineRadioStreamTrack()
                } else { // Handle local track
                    handleLocalTrack()
                }
            } catch (illegalStatueException: IllegalStateException) {
                mediaPlayerStatus = MediaPlayerStatus.ERROR
                illegalStatueException.printStackTrace()
            } catch (fileNotFoundException: FileNotFoundException) {
                mediaPlayerStatus = MediaPlayerStatus.ERROR
                fileNotFoundException.printStackTrace()
            } catch (iOException: IOException) {
                mediaPlayerStatus = MediaPlayerStatus.ERROR
                iOException.printStackTrace()
            } catch (npe: NullPointerException) {
                mediaPlayerStatus = MediaPlayerStatus.ERROR
                npe.printStackTrace()
            } catch (e: Exception) {
                Log.d(tag, "General exception!", e)
                mediaPlayerStatus = MediaPlayerStatus.ERROR
            }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        countDownTimer?.cancel()
        // PLAYING is set only by a prepared listener; any other status, including ERROR from a
        // catch or an error listener, leads to errorState.
        if (localMediaPlayer != null && mediaPlayerStatus == MediaPlayerStatus.PLAYING) {
            shouldUpdateTracksListUI = true
            shouldUpdateRadioStationListUI = true
            shouldUpdateTrackDetailsUI = true
            shouldUpdateLoadingTrackProgressBarUI = true
            shouldUpdatePlayPauseUI = true
            shouldUpdateArtistInfo = true
            shouldUpdateVisualizer = true
            shouldUpdateErrorState = false

            // Only local tracks are written to the played-tracks database; radio streams are not.
            if (currentPlayingType == MediaPlayerPlayingType.LOCAL_PLAYING) {
                PlayedTracksDataBase.addTrackToPlayedDatabase(currentTrack)
            }
        } else {
            errorState()
        }
    }

    /**
     * Used by the timeout and by a failed onPostExecute: it leaves the list, details, artist and
     * visualizer views alone, refreshes the loading bar and play/pause button, and raises the
     * error flag.
     */
    private fun errorState() {
        shouldUpdateTracksListUI = false
        shouldUpdateRadioStationListUI = false
        shouldUpdateTrackDetailsUI = false
        shouldUpdateLoadingTrackProgressBarUI = true
        shouldUpdatePlayPauseUI = true
        shouldUpdateArtistInfo = false
        shouldUpdateVisualizer = false
        shouldUpdateErrorState = true
        mediaPlayerStatus = MediaPlayerStatus.ERROR
    }

    private fun handleOnlineRadioStreamTrack() {
        // Both branches stop the task's player and the shared mainPlayer before a new stream
        // player replaces them.
        if (currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
            stopMediaPlayer(localMediaPlayer)
            stopMediaPlayer(mainPlayer)
        } else {
            if (currentTrack?.streamUrl != null) {
                stopMediaPlayer(localMediaPlayer)
                stopMediaPlayer(mainPlayer)
            }
        }
        currentPlayingType = MediaPlayerPlayingType.ONLINE_RADIO_PLAYING

        // Streams have no end to track, so any local progress loop is cancelled and the flag stays
        // false.
        shouldStartTrackProgressHandler = false
        trackProgressHandler.removeCallbacksAndMessages(null)

        // Re-armed so onlineStreamMediaPlayerStuckListener can start a fresh stall loop once this
        // stream is prepared.
        shouldStartOnlineStreamMediaPlayerStuckHandler = true
        isOnlineStreamMediaPlayerStuckHandler.removeCallbacksAndMessages(null)

        localMediaPlayer = MediaPlayer()
        // Runs after prepare succeeds: it starts playback, publishes the player, attaches the
        // equalizer, marks PLAYING and begins stall monitoring.
        localMediaPlayer!!.setOnPreparedListener {
            localMediaPlayer!!.start()
            mainPlayer = localMediaPlayer
            EqualizerControls.setEqualizerToMediaPlayer(context!!, mainPlayer!!)
            mediaPlayerStatus = MediaPlayerStatus.PLAYING
            onlineStreamMediaPlayerStuckListener()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener; after 3000 ms the same track is requested again through
        // ACTION_PLAY.
        localMediaPlayer!!.setOnErrorListener { mp, what, extra ->
            Log.d(tag, "Error on online radio mediaPlayer! Errors: $what - Code:$extra - SessionId: ${mp.audioSessionId}")
            // Retry playing the same stream after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                WexMediaBrowser.mediaController?.transportControls?.sendCustomAction(MediaSessionCallback.ACTION_PLAY, Bundle().apply {
                    putSerializable("track", currentTrack)
                })
            }, 3000)
            mediaPlayerStatus = MediaPlayerStatus.ERROR
            true
        }
        localMediaPlayer!!.setDataSource(currentTrack!!.streamUrl)
        // prepare() blocks this background thread; its IOException or IllegalStateException
        // reaches the catches in doInBackground.
        localMediaPlayer!!.prepare()
    }

    private fun handleLocalTrack() {
        currentPlayingType = MediaPlayerPlayingType.LOCAL_PLAYING
        // True lets trackProgressListener start one new loop after prepare, and clearing the
        // handler drops any loop from the previous track.
        shouldStartTrackProgressHandler = true
        trackProgressHandler.removeCallbacksAndMessages(null)

        // False plus clearing stops stall checks, which only apply to streams.
        shouldStartOnlineStreamMediaPlayerStuckHandler = false
        isOnlineStreamMediaPlayerStuckHandler.removeCallbacksAndMessages(null)

        localMediaPlayer = MediaPlayer()
        localMediaPlayer!!.setOnPreparedListener {
            localMediaPlayer!!.start()
            // With crossfade on, a still-playing old mainPlayer is added to the crossfade players
            // instead of being stopped, as long as none are active yet; with it off, the old
            // player and all crossfade players are stopped.
            if (crossFadeManager.isCrossFadeEnabled(context!!)) {
                if (isMediaPlayerPlaying(mainPlayer) && !crossFadeManager.areAnyCrossFadePlayersActive()) {
                    crossFadeManager.addMediaPlayerToCrossFadePlayers(mainPlayer!!)
                }
                mainPlayer = crossFadeManager.getMediaPlayerAndAddAfx(context, localMediaPlayer!!, null)
            } else {
                stopMediaPlayer(mainPlayer)
                crossFadeManager.stopAndClearAllCrossFadeMediaPlayers()
                mainPlayer = localMediaPlayer
            }
            PlayedHistoryState.setTrackToHistory(currentTrack!!, isPlayingFromHistory)
            EqualizerControls.setEqualizerToMediaPlayer(context!!, mainPlayer!!)
            mediaPlayerStatus = MediaPlayerStatus.PLAYING
            trackProgressListener(context)
        }
        // A failed local track is not retried: after 5000 ms playback moves to the next track.
        localMediaPlayer!!.setOnErrorListener { mp, what, extra ->
            Log.d(tag, "Error on mediaPlayer! Errors: $what - Code:$extra - SessionId: ${mp.audioSessionId}")
            Handler(Looper.getMainLooper()).postDelayed({
                WexMediaBrowser.mediaController?.transportControls?.skipToNext()
            }, 5000)
            mediaPlayerStatus = MediaPlayerStatus.ERROR
            true
        }
        // Local tracks load from the track's path; prepare() then blocks the background thread as
        // in the stream path.
        localMediaPlayer!!.setDataSource(currentTrack!!.path)
        localMediaPlayer!!.prepare()
    }

    /**
     * Calling run() directly performs the first tick at once, on the calling thread; each later
     * tick is posted 1000 ms apart on the main looper.
     */
    private fun trackProgressListener(context: Context?) {
        // Claiming the flag here means a second prepared callback cannot start a duplicate loop.
        if (shouldStartTrackProgressHandler) {
            shouldStartTrackProgressHandler = false
            object : Runnable {
                override fun run() {
                    if (currentTrack != null && currentPlayingType == MediaPlayerPlayingType.LOCAL_PLAYING) {
                        // A true flag means onDestroy or a new task re-armed the loop, or the
                        // track's end skip is posted, so this stale loop takes no action.
                        if (isMediaPlayerPlaying(mainPlayer) && !shouldStartTrackProgressHandler) {
                            try {
                                // Converted to seconds: for example, a duration of 180000 ms and a
                                // position of 176500 ms give 180.0 − 176.5 = 3.5 s left.
                                val trackDuration = (mainPlayer!!.duration.toFloat()/1000)
                                val trackCurrentPosition = (mainPlayer!!.currentPosition.toFloat()/1000)

                                if (AfxCrossFadeManager.isCrossFadeEnabled(context)) {
                                    // With crossfade on, the skip is requested on each tick while
                                    // 4 s or less remain, so with 3.5 s left the next track is
                                    // requested right away.
                                    if ((trackDuration - trackCurrentPosition) <= 4f) {
                                        WexMediaBrowser.mediaController?.transportControls?.skipToNext()
                                    }
                                } else if ((trackDuration - trackCurrentPosition) <= 1f) {
                                    // This delayed skip ends the track. The flag marks the loop
                                    // stale, so neither a later tick nor the not-playing branch
                                    // below skips once more when the track finishes.
                                    shouldStartTrackProgressHandler = true
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        WexMediaBrowser.mediaController?.transportControls?.skipToNext()
                                    }, 1000)
                                }
                            } catch (e: Exception) {
                                Log.d(tag, "Something happened on trackProgressHandler!", e)
                            }
                        } else if (!isMediaPlayerPlaying(mainPlayer) && !shouldStartTrackProgressHandler && !isPlayerPausedFromUser && AudioFocusManager.playbackNowAuthorized) {
                            // Player stopped without the user pausing it, move on to the next track
                            WexMediaBrowser.mediaController?.transportControls?.skipToNext()
                        }
                    }
                    // The loop always re-posts itself; it stops only when trackProgressHandler is
                    // cleared by handleOnlineRadioStreamTrack, handleLocalTrack or onDestroy.
                    trackProgressHandler.postDelayed(this, 1000)
                }
            }.run()
        }
    }

    /**
     * Every second while a stream plays, it compares the player position with the last check and
     * requests the same track again if the position has not moved.
     */
    private fun onlineStreamMediaPlayerStuckListener() {
        // Reset so the first comparison is made against 0.
        previousMediaPlayerPosition = 0L
        if (shouldStartOnlineStreamMediaPlayerStuckHandler) {
            shouldStartOnlineStreamMediaPlayerStuckHandler = false
            object : Runnable {
                override fun run() {
                    if (currentTrack != null && mainPlayer != null && (mediaPlayerStatus != MediaPlayerStatus.PAUSED) && (currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING)) {
                        val currentMediaPlayerPosition = mainPlayer!!.currentPosition.toLong()
                        // True when the position moved forward: previous 5000 and current 6000
                        // give −1000 < 0, so true; previous 6000 and current 6000 give 0, so false
                        // and the stream counts as stuck.
                        val isPositionReset = ((previousMediaPlayerPosition - currentMediaPlayerPosition) < 0)
                        previousMediaPlayerPosition = currentMediaPlayerPosition
                        // Position did not advance while playing, so the stream is considered stuck
                        if (!isPositionReset && isMediaPlayerFree() && mediaPlayerStatus == MediaPlayerStatus.PLAYING) {
                            try {
                                Log.d(tag, "Restarting the stream!")
                                // The restart goes through the media session's ACTION_PLAY with
                                // the current track, the same request the stream error listener
                                // sends.
                                WexMediaBrowser.mediaController?.transportControls?.sendCustomAction(
                                    MediaSessionCallback.ACTION_PLAY, Bundle().apply {
                                        putSerializable("track", currentTrack)
                                    }
                                )
                            } catch (e: Exception) {
                                Log.d(tag, "Something happened on isOnlineStreamMediaPlayerStuckHandler!", e)
                            }
                        }
                    }
                    // The loop keeps running only while a stream is the current type; otherwise it
                    // clears its handler and re-arms the flag so a later stream can start a new
                    // loop.
                    if (currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                        shouldStartOnlineStreamMediaPlayerStuckHandler = false
                        isOnlineStreamMediaPlayerStuckHandler.postDelayed(this, 1000)
                    } else {
                        shouldStartOnlineStreamMediaPlayerStuckHandler = true
                        isOnlineStreamMediaPlayerStuckHandler.removeCallbacksAndMessages(null)
                    }
                }
            }.run()
        }
    }

    /**
     * Full teardown: it stops the timer, the task and both players, then re-arms and clears both
     * polling loops so the next task starts fresh ones.
     */
    fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        // Cancelling the AsyncTask means onPostExecute will not run for this task, so no success
        // or error flags are raised.
        this.cancel(true)

        stopMediaPlayer(localMediaPlayer)
        stopMediaPlayer(mainPlayer)
        // Only the task's reference is cleared; mainPlayer is stopped but keeps its reference.
        localMediaPlayer = null

        shouldStartTrackProgressHandler = true
        trackProgressHandler.removeCallbacksAndMessages(null)

        shouldStartOnlineStreamMediaPlayerStuckHandler = true
        isOnlineStreamMediaPlayerStuckHandler.removeCallbacksAndMessages(null)
    }
}
