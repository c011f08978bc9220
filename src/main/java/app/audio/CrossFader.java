/*
 * Fades an ExoPlayer's volume up from 0 to 1 or down from 1 toward 0 in steps of 1/26, using a
 * daemon Timer that ticks every 150 ms. Each tick computes the next volume and passes it to a step
 * method. The step method posts setVolume to the main looper so the player is not touched from the
 * timer thread. Once the end volume is reached, it cancels the timer and runs the callback.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zennerel.core.local_database.LocalStorage;

import java.util.Timer;
import java.util.TimerTask;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref;

public final class CrossFader {
    private final String logTag = "AfxCrossFade";

    public void fadeIn(Context context, ExoPlayer audioPlayer, Function0 callback) {
        // Starts at 0 by default; wrapped in a Ref so the anonymous TimerTask can keep updating it
        // across ticks.
        final Ref.FloatRef currentVolume = new Ref.FloatRef();
        final float step = 1.0f / 26;
        // Daemon thread, so a fade in progress does not keep the process alive.
        final Timer timer = new Timer(true);
        // Raises the volume by one step every 150 ms; the last step lands on 1 (26 float steps sum to just above it)
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                float volume = Math.min(currentVolume.element += step, 1.0f);
                fadeInStep(audioPlayer, volume, timer, callback);
            }
        }, 150L, 150L);
    }

    public void fadeOut(Context context, ExoPlayer audioPlayer, Function0 callback) {
        final Ref.FloatRef currentVolume = new Ref.FloatRef();
        currentVolume.element = 1.0f;
        final float step = 1.0f / 26;
        final Timer timer = new Timer(true);
        // Lowers the volume by one step every 150 ms
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // No clamp here; fadeOutStep ends the fade at or below 0.1, which is after 24
                // ticks (1 - 24/26 ≈ 0.077, about 3.6 s), so the player is left near 0.08 rather
                // than 0.
                float volume = currentVolume.element -= step;
                fadeOutStep(audioPlayer, volume, timer, callback);
            }
        }, 150L, 150L);
    }

    public boolean isCrossFadeEnabled(Context context) {
        return LocalStorage.Companion.isCrossFadeEnabled(context);
    }

    private final void fadeInStep(ExoPlayer audioPlayer, float volume, Timer timer, Function0 callback) {
        // Values outside [0, 1] are skipped without stopping the timer.
        if (!(volume < 0.0f) && !(volume > 1.0f)) {
            boolean failed = false;
            try {
                new Handler(Looper.getMainLooper()).post(() -> audioPlayer.setVolume(volume));
            } catch (IllegalStateException e) {
                Log.e(this.logTag, "fadeInStep error!", e);
                failed = true;
            }
            // The fade-in ends after 26 ticks (about 3.9 s); here the callback runs on the timer
            // thread, whereas fadeOutStep posts it to the main looper.
            if (volume >= 1.0f || failed) {
                timer.cancel();
                timer.purge();
                callback.invoke();
            }
        }
    }

    private final void fadeOutStep(ExoPlayer audioPlayer, float volume, Timer timer, Function0 callback) {
        if (!(volume < 0.0f) && !(volume > 1.0f)) {
            boolean failed = false;
            try {
                new Handler(Looper.getMainLooper()).post(() -> audioPlayer.setVolume(volume));
            } catch (IllegalStateException e) {
                Log.e(this.logTag, "fadeOutStep error!", e);
                failed = true;
            }
            if (volume <= 0.1f || failed) {
                timer.cancel();
                timer.purge();
                new Handler(Looper.getMainLooper()).post(() -> callback.invoke());
            }
        }
    }
}
