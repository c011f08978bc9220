/*
 * Requests and tracks audio focus for media playback, and reacts to focus changes by sending
 * custom actions through the MediaBrowserManager controller. The granted flag lives in the
 * companion, so every instance shares it and other code reads it through isFocusGranted.
 * requestFocusIfNeeded asks the system only while the flag is false. On O and later the built
 * AudioFocusRequest is kept so abandonFocus can hand back that same request, and older versions
 * use the listener-based calls. Focus changes arrive in onAudioFocusChange, which updates the flag
 * and may resume or auto-pause playback.
 */
package com.zennerel.core.media_player.media_session

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import app.mediabrowser.MediaBrowserManager

class AudioFocusListener(context: Context) : AudioManager.OnAudioFocusChangeListener {

    private val logTag = "AudioFocusListener"

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Guards only the mapping from request result to flag inside requestFocus; abandonFocus and
     * onAudioFocusChange write the flag outside it.
     */
    private val lock = Any()
    /**
     * Stays null below O and before the first request on O and later; abandonFocus then skips the
     * platform call.
     */
    private var focusRequest: AudioFocusRequest? = null

    companion object AudioFocusCompanion {
        private var focusGranted: Boolean = false
        fun isFocusGranted() : Boolean {
            return focusGranted
        }
    }

    @Suppress("DEPRECATION")
    private fun requestFocus() : Boolean {
        val result: Int
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, the request can return AUDIOFOCUS_REQUEST_DELAYED,
            // and the later grant arrives as AUDIOFOCUS_GAIN in onAudioFocusChange.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()
            result = audioManager.requestAudioFocus(focusRequest!!)
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        synchronized(lock) {
            when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Log.d(logTag, "Audio focus request granted!")
                    focusGranted = true
                }
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Log.d(logTag, "Audio focus request failed!")
                    focusGranted = false
                }
                // A delayed result counts as not granted; the flag turns true only when the
                // AUDIOFOCUS_GAIN callback arrives.
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    Log.d(logTag, "Audio focus request delayed!")
                    focusGranted = false
                }
                else -> focusGranted = false
            }
        }
        return focusGranted
    }

    fun requestFocusIfNeeded() : Boolean {
        // When a gain callback has already set the flag, this returns true without a new system
        // request.
        return if(focusGranted) {
            true
        } else {
            requestFocus()
        }
    }

    fun abandonFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(this)
        // Cleared even when no request was abandoned, so the next requestFocusIfNeeded asks the
        // system again.
        focusGranted = false
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(logTag, "AUDIO_FOCUS_GAIN audio focus re-gained!")
                focusGranted = true
                // Resume only when playback was not paused by the user
                val currentState = MediaPlayerState.mediaPlayerStatus
                // Example: a user pause sets isPlayerPausedFromUser, so regaining focus leaves
                // playback paused; an auto-pause from a loss does not, so playback resumes. When
                // no controller is available, nothing is sent.
                if(!MediaPlayerState.isPlayerPausedFromUser && currentState != MediaPlayerStatus.NOT_INIT) {
                    MediaBrowserManager.getController()?.let {
                        it.transportControls?.sendCustomAction(MediaSessionController.getResumeAction(), null)
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(logTag, "AUDIO_FOCUS_LOSS audio focus loss!")
                MediaBrowserManager.getController()?.let {
                    it.transportControls?.sendCustomAction(MediaSessionController.getAutoPauseAction(), null)
                }
                focusGranted = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(logTag, "AUDIO_FOCUS_LOSS_TRANSIENT audio focus loss transient!")
                MediaBrowserManager.getController()?.let {
                    it.transportControls?.sendCustomAction(MediaSessionController.getAutoPauseAction(), null)
                }
                focusGranted = false
            }
            // Ducking changes neither the flag nor playback; it is only logged.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d(logTag, "AUDIO_FOCUS_LOSS_TRANSIENT_CAN_DUCK audio focus can duck!")
            }
        }
    }
}
