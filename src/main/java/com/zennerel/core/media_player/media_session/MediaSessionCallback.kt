/*
 * Turns media-session callbacks and custom actions into calls on WexMediaPlayer, gated by audio
 * focus and player availability. After each change it publishes the playback state, the session
 * metadata and, optionally, the notification. Play, resume and track start activate the session
 * and register the becoming-noisy receiver; stop and onDestroy unregister it and release audio
 * focus. The current track is read from MediaPlayerState after each player call, so the published
 * state reflects whatever the player changed.
 */
package com.zennerel.core.media_player.media_session

import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.zennerel.common.Commons
import com.zennerel.core.media_player.WexMediaPlayer
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.model.Track

class MediaSessionCallback(
    val context: Context,
    val mediaBrowserService: MediaBrowserService,
    val mediaSessionCompat: MediaSessionCompat,
    val wexMediaPlayer: WexMediaPlayer
) {

    private val tag = "MediaSessionCallback"
    private val mediaPlayerNotificationBuilder = MediaPlayerNotificationBuilder()
    private var audioFocusManager = AudioFocusManager(context)
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val myNoisyAudioStreamReceiver = BecomingNoisyReceiver() // Detecting when audio becomes noisy is a good practice because it gives you the opportunity to change audio outputs

    /**
     * This object receives the session's transport controls and custom actions. Each override
     * delegates to the private helpers below.
     */
    val mMediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {

        override fun onPlay() {
            super.onPlay()
            resumeTrack()
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // Skipping needs audio focus and a free player. Afterwards the state is published as
            // PLAYING using the current track as read from MediaPlayerState after nextTrack.
            if (shouldExecuteCallback()) {
                wexMediaPlayer.nextTrack()
                setStateNotificationAndMetadata(context, MediaPlayerState.currentTrack, PlaybackStateCompat.STATE_PLAYING, mediaSessionCompat, true)
            }
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            if (shouldExecuteCallback()) {
                wexMediaPlayer.previousTrack()
                setStateNotificationAndMetadata(context, MediaPlayerState.currentTrack, PlaybackStateCompat.STATE_PLAYING, mediaSessionCompat, true)
            }
        }

        override fun onPause() {
            super.onPause()
            pauseTrack(true)
        }

        override fun onStop() {
            super.onStop()
            // Stop the service
            mediaBrowserService.stopSelf()
            // Set mMediaSession inactive
            mediaSessionCompat.isActive = false
            // Abandon audio focus
            audioFocusManager.releaseAudioFocus()
            // Unregister noisy receiver and stop media player
            unregisterNoisyReceiver()
            wexMediaPlayer.stopMediaPlayer()
            Commons.cancelAllNotifications(context)
            mediaBrowserService.stopForeground(false)
            // The state goes to STOPPED with showNotification false, because notifications were
            // cancelled and foreground released just above. With true, the builder would start the
            // keep-alive service and post the notification again.
            setStateNotificationAndMetadata(context = context, currentTrack = MediaPlayerState.currentTrack, playbackState = PlaybackStateCompat.STATE_STOPPED, mMediaSessionCompat = mediaSessionCompat, showNotification = false)
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
            if (action == ACTION_PLAY) {
                // When switching away from radio, the player is stopped first and the new track
                // starts 1000 ms later on the main looper. playTrack checks shouldExecuteCallback
                // again at that moment. Every other case plays at once.
                if (MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                    wexMediaPlayer.stopMediaPlayer()
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            playTrack(extras)
                        },
                        1000
                    )
                } else playTrack(extras)
            } else if (action == ACTION_AUTOMATIC_PAUSE) {
                // The false flag marks this pause as automatic, not user-initiated.
                pauseTrack(false)
            } else if (action == ACTION_RESUME) {
                resumeTrack()
            }
        }
    }

    fun onDestroy() {
        unregisterNoisyReceiver()
        audioFocusManager.releaseAudioFocus()
    }

    // called by onCustomAction
    private fun playTrack(extras: Bundle?) {
        if (shouldExecuteCallback()) {
            mediaSessionCompat.isActive = true
            registerNoisyReceiver()
            // The Track is read from extras under the key "track". If the extras or the key are
            // missing, currentTrack becomes null, and setStateNotificationAndMetadata then does
            // nothing.
            val currentTrack = extras?.getSerializable("track") as Track?
            MediaPlayerState.currentTrack = currentTrack
            wexMediaPlayer.playTrack(MediaPlayerState.currentTrack, false)
            setStateNotificationAndMetadata(context, MediaPlayerState.currentTrack, PlaybackStateCompat.STATE_PLAYING, mediaSessionCompat, true)
        }
    }

    // called by onPause and onCustomAction
    private fun pauseTrack(isPausedFromUser: Boolean) {
        // Pausing checks only isMediaPlayerFree, not audio focus.
        if (MediaPlayerState.isMediaPlayerFree) {
            wexMediaPlayer.pauseTrack(isPausedFromUser)
            setStateNotificationAndMetadata(context, MediaPlayerState.currentTrack, PlaybackStateCompat.STATE_PAUSED, mediaSessionCompat, true)
        }
    }

    // called from onPlay and onCustomAction
    private fun resumeTrack() {
        // Resuming happens only from PAUSED; for any other status, onPlay and ACTION_RESUME do
        // nothing.
        if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED) {
            mediaSessionCompat.isActive = true
            registerNoisyReceiver()
            wexMediaPlayer.resumeTrack()
            setStateNotificationAndMetadata(context, MediaPlayerState.currentTrack, PlaybackStateCompat.STATE_PLAYING, mediaSessionCompat, true)
        }
    }

    private fun shouldExecuteCallback(): Boolean {
        return audioFocusManager.isPlaybackAuthorized() && MediaPlayerState.isMediaPlayerFree
    }

    /*
    Updates playback state, session metadata and optionally the notification, then refreshes the UI
     */
    private fun setStateNotificationAndMetadata(
        context: Context,
        currentTrack: Track?,
        playbackState: Int,
        mMediaSessionCompat: MediaSessionCompat,
        showNotification: Boolean
    ) {
        // With a null track nothing is published: no state, metadata, notification or UI refresh.
        // isStream depends only on whether streamUrl is non-null. For example, a stream with
        // STATE_PAUSED gets a notification with play and stop actions.
        currentTrack?.run {
            val isPlaying = playbackState == PlaybackStateCompat.STATE_PLAYING
            val isStream = currentTrack.streamUrl != null
            MediaSessionUtils.setMediaPlaybackState(playbackState, mMediaSessionCompat)
            MediaSessionUtils.setMediaSessionMetadata(
                context,
                mMediaSessionCompat,
                this,
                isStream
            )
            if (showNotification) mediaPlayerNotificationBuilder.buildAndStartNotificationService(
                context,
                mMediaSessionCompat,
                this,
                isPlaying,
                isStream
            )
            // The UI is refreshed last, after the session and notification already hold the new
            // state.
            MediaPlayerState.onResumeUpdateUI()
        }
    }

    // to be placed in any callback that plays music
    private fun registerNoisyReceiver() {
        try {
            // Any exception from registering is swallowed, so every play path can call this
            // without checking whether the receiver is already registered.
            context.registerReceiver(myNoisyAudioStreamReceiver, intentFilter)
        } catch (e: Exception) {
        }
    }
    
    // to be placed in any callback that pauses or stops music
    private fun unregisterNoisyReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as happens when onStop is followed by onDestroy. Swallowing it lets both
            // paths call this.
            context.unregisterReceiver(myNoisyAudioStreamReceiver)
        } catch (e: Exception) {
        }
    }
    
    companion object {
        /**
         * onCustomAction matches these strings, so senders must use the same values.
         */
        var ACTION_PLAY = "wex.media.play"
        var ACTION_AUTOMATIC_PAUSE = "wex.media.auto_pause"
        var ACTION_RESUME = "wex.media.resume"
    }
}
