/*
 * Stops and releases ExoPlayer instances through one shared MediaPlayerHelper, reached as the
 * static helper field. Both methods accept null and turn an IllegalStateException into a debug log
 * entry.
 */
package app.audio2;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

public abstract class AudioPlayerUtils {
    public static final MediaPlayerHelper helper = new MediaPlayerHelper();

    public static final class MediaPlayerHelper {
        private MediaPlayerHelper() {
        }

        public final void release(ExoPlayer mediaPlayer) {
            if (mediaPlayer != null) {
                // stop runs only while the player is playing and always precedes release. The
                // catch covers both calls, so if stop throws, release is not attempted and the
                // error is only logged.
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    Log.d("AudioCommons", "Exception while doing stopAndReleaseMediaPlayer! Error: " + e);
                }
            }
        }

        /**
         * Same guards as release, but the player is left unreleased.
         */
        public final void stopPlayer(ExoPlayer mediaPlayer) {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }
            } catch (IllegalStateException e) {
                Log.d("AudioCommons", "Exception while doing stopMediaPlayer! Error: " + e);
            }
        }
    }

}
