/*
 * Fades a playing MediaPlayer's volume up from 0 or down from 1 in fixed steps on a daemon Timer.
 * This happens only when the stored cross-fade setting is on and the player is playing; otherwise
 * nothing happens and the callback never runs. Each fade makes its own timer, and the step method
 * cancels it and runs the callback on the timer thread when the fade ends.
 */
package com.zennerel.core.media_player.afx

import android.content.Context
import android.media.MediaPlayer
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.afx.interfaces.CrossFade
import com.zennerel.core.media_player.common.AudioCommons
import java.util.Timer
import java.util.TimerTask

class AfxCrossFade : CrossFade {
    private val tag = "AfxCrossFade"

    private val localStorage = LocalStorage()

    override fun fadeIn(context: Context, mediaPlayer: MediaPlayer, callback: () -> Unit) {
        if (localStorage.getCrossFadeEnabled(context) && AudioCommons.isMediaPlayerPlaying(mediaPlayer)) {
            var currentVolumeFadeIn = 0f
            mediaPlayer.setVolume(currentVolumeFadeIn, currentVolumeFadeIn)
            val timer = Timer(true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // 4000L / 150L is Long division and gives 26, so each tick adds 1/26 ≈ 0.038
                    // and full volume comes after about 26 ticks, roughly 3.9 s.
                    currentVolumeFadeIn += 1f / (FADE_IN_DURATION/ FADE_INTERVAL)
                    fadeInStep(mediaPlayer, currentVolumeFadeIn, timer, callback)
                }
            }, FADE_INTERVAL, FADE_INTERVAL)
        }
    }

    private fun fadeInStep(mediaPlayer: MediaPlayer, volumeToSet: Float, timer: Timer, callback: () -> Unit) {
        // Volumes below 0 or above 1.1 are skipped without touching the player or timer. The 10%
        // margin lets a last step that overshoots 1 through float rounding still be applied and
        // end the fade.
        if (volumeToSet < 0f || volumeToSet > MAX_VOLUME * 1.1f) { return }
        var mediaPlayerException = false
        try {
            mediaPlayer.setVolume(volumeToSet, volumeToSet)
        } catch (ex: IllegalStateException) {
            mediaPlayerException = true
        }

        // Cancelling from inside the timer's own task stops any further ticks.
        if (volumeToSet >= 1 || mediaPlayerException) {
            timer.cancel()
            timer.purge()
            callback.invoke()
        }
    }

    override fun fadeOut(context: Context, mediaPlayer: MediaPlayer, callback: () -> Unit) {
        if (localStorage.getCrossFadeEnabled(context) && AudioCommons.isMediaPlayerPlaying(mediaPlayer)) {
            var currentVolumeFadeOut = 1f
            val timer = Timer(true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Same 1/26 step downward: after 24 ticks the volume is about 0.077, the first
                    // value at or below 0.1, so the fade stops there rather than at 0.
                    currentVolumeFadeOut -= 1f / (FADE_OUT_DURATION/ FADE_INTERVAL)
                    fadeOutStep(mediaPlayer, currentVolumeFadeOut, timer, callback)
                }
            }, FADE_INTERVAL, FADE_INTERVAL)
        }
    }

    private fun fadeOutStep(mediaPlayer: MediaPlayer, volumeToSet: Float, timer: Timer, callback: () -> Unit) {
        if (volumeToSet < 0f || volumeToSet > MAX_VOLUME * 1.1f) { return }
        var mediaPlayerException = false
        try {
            mediaPlayer.setVolume(volumeToSet, volumeToSet)
        } catch (ex: IllegalStateException) {
            mediaPlayerException = true
        }

        if (volumeToSet <= 0.1f || mediaPlayerException) {
            timer.cancel()
            timer.purge()
            callback.invoke()
        }
    }

    companion object {
        const val FADE_IN_DURATION = 4000L
        const val FADE_OUT_DURATION = 4000L
        private const val FADE_INTERVAL = 150L
        private const val MAX_VOLUME = 1
    }
}
