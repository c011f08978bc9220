/*
 * Static helpers that query and tear down a MediaPlayer that may be null. They log any
 * IllegalStateException and swallow it rather than throwing.
 */
package com.zennerel.core.media_player.common

import android.media.MediaPlayer
import android.util.Log

class AudioCommons {
    companion object {
        private val tag: String = AudioCommons::class.java.simpleName

        /**
         * Returns false for null, when the player is not playing, or when isPlaying throws
         * IllegalStateException.
         */
        fun isMediaPlayerPlaying(mediaPlayer: MediaPlayer?): Boolean {
            var isPlaying: Boolean = false
            mediaPlayer?.let {
                try {
                    if (mediaPlayer.isPlaying) {
                        isPlaying = true
                    }
                } catch (ise: IllegalStateException) {
                    Log.d(
                        tag,
                        "Exception while checking isMediaPlayerPlaying! Error: $ise"
                    )
                }
            }

            return isPlaying
        }

        fun stopMediaPlayer(mediaPlayer: MediaPlayer?) {
            // Runs stop, then reset, then release; an IllegalStateException from any step is
            // logged and the remaining steps are skipped.
            try {
                mediaPlayer?.let {
                    mediaPlayer.stop()
                    mediaPlayer.reset()
                    mediaPlayer.release()
                }
            } catch (ise: IllegalStateException) {
                Log.d(
                    tag,
                    "Exception while doing stopMediaPlayer! Error: $ise"
                )
            }
        }


    }
}
