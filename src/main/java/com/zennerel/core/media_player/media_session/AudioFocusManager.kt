/*
 * Requests and releases Android audio focus, and keeps whether playback is allowed in a companion
 * flag shared by all instances. Reading isPlaybackAuthorized returns true at once while the flag
 * is set; otherwise it requests focus and returns that result. releaseAudioFocus clears the flag.
 * onAudioFocusChange sets or clears the flag as focus is gained or lost, and sends resume or
 * automatic-pause custom actions to the media session. On API 26 and up the built
 * AudioFocusRequest is kept so the same request can later be abandoned; older versions use the
 * deprecated listener-based calls.
 */
package com.zennerel.core.media_player.media_session

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus

class AudioFocusManager(context: Context) : AudioManager.OnAudioFocusChangeListener {
    companion object {
        /**
         * Lives in the companion, so every instance reads and writes one value; requestAudioFocus,
         * onAudioFocusChange and releaseAudioFocus all assign it.
         */
        var playbackNowAuthorized: Boolean = false
    }

    private val tag: String = "AudioFocusListener"
    /**
     * Held while requestAudioFocus stores its result in playbackNowAuthorized.
     */
    private val focusLock: Any
    private val audioManager: AudioManager
    /**
     * Null until the first request on API 26 and up; afterwards it holds the most recent request.
     */
    private var focusRequest: AudioFocusRequest? = null

    init {
        focusLock = Any()
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Indicates whether playback has currently been authorized.
     *
     * @return `true` if authorized, `false` otherwise
     */
    val isPlaybackAuthorized: Boolean
        get() = if (playbackNowAuthorized) true else requestAudioFocus()

    /**
     * Releases audio focus. Should be called when resources are no longer being used.
     */
    fun releaseAudioFocus() {
        // Abandons by the stored request object; if no request was ever built, nothing is
        // abandoned, but the flag is still cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let {
                audioManager.abandonAudioFocusRequest(focusRequest!!)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }
        playbackNowAuthorized = false
    }

    /**
     * Requests audio focus.
     *
     * @return `true` if focus was granted, `false` otherwise
     */
    private fun requestAudioFocus(): Boolean {
        val result: Int

        // Asks for permanent focus with media usage and music attributes, and accepts delayed
        // gain, so the result can be AUDIOFOCUS_REQUEST_DELAYED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request audio focus for playback
            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            val attrBuilder = AudioAttributes.Builder()
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            builder.setAudioAttributes(attrBuilder.build())
            builder.setAcceptsDelayedFocusGain(true)

            builder.setOnAudioFocusChangeListener(this)

            // Stored before use so releaseAudioFocus abandons this same request.
            focusRequest = builder.build()

            result = audioManager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            result = audioManager.requestAudioFocus(
                this,  // Use the music stream.
                AudioManager.STREAM_MUSIC,  // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        synchronized(focusLock) {
            // Only GRANTED gives true. FAILED, DELAYED and any other code give false, so a delayed
            // request reads as not authorized until the system later calls onAudioFocusChange with
            // AUDIOFOCUS_GAIN.
            playbackNowAuthorized = when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Log.d(tag, "Audio focus request failed!")
                    false
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Log.d(tag, "Audio focus request granted!")
                    true

                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    Log.d(tag, "Audio focus request delayed!")
                    false
                }
                else -> false
            }


            return playbackNowAuthorized
        }
    }

    /**
     * Callback method called when there's a change in the audio focus.
     *
     * @param focusChange The type of focus change.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(tag, "AUDIO_FOCUS_GAIN audio focus re-gained!")
                playbackNowAuthorized = true
                // Resumes only if the pause did not come from the user and the player status is
                // not NOT_INIT, so regaining focus does not restart a track the user paused.
                if(!MediaPlayerState.isPlayerPausedFromUser &&  MediaPlayerState.mediaPlayerStatus != MediaPlayerStatus.NOT_INIT) {
                    WexMediaBrowser.mediaController?.transportControls
                            ?.sendCustomAction(MediaSessionCallback.ACTION_RESUME, null)
                }

            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(tag, "AUDIO_FOCUS_LOSS audio focus loss!")
                // Both permanent and transient loss send the automatic-pause action and clear the
                // flag; with the flag false, the next isPlaybackAuthorized read requests focus
                // again.
                WexMediaBrowser.mediaController?.transportControls
                        ?.sendCustomAction(MediaSessionCallback.ACTION_AUTOMATIC_PAUSE, null)
                playbackNowAuthorized = false

            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(tag, "AUDIO_FOCUS_LOSS_TRANSIENT audio focus loss transient!")
                WexMediaBrowser.mediaController?.transportControls
                        ?.sendCustomAction(MediaSessionCallback.ACTION_AUTOMATIC_PAUSE, null)
                playbackNowAuthorized = false

            }
            // Ducking changes neither playback nor the flag; only a log line is written.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d(tag, "AUDIO_FOCUS_LOSS_TRANSIENT_CAN_DUCK audio focus can duck!")

            }
        }
    }
}
