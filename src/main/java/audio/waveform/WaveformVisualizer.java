/*
 * Attaches an Android Visualizer to the current ExoPlayer audio session and feeds its waveform
 * captures into a WaveformView placed inside the given LinearLayout. start works out a session id
 * and returns early when it equals the one already running. Otherwise it releases the previous
 * Visualizer, rebuilds the view, sets the largest capture size and half the maximum capture rate,
 * then enables capture. release clears the stored id so the next start always rebuilds, then hides
 * the view and frees the Visualizer. Any exception in start leaves an error message in the
 * container instead.
 */
package audio.waveform;

import android.content.Context;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.zennerel.common.animation.Animations;

import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.music_player.R;

import app.externalaudio.ManageMediaPlayers;

public final class WaveformVisualizer {

    public WaveformVisualizer(Context context, LinearLayout visualizerLinearLayout) {
        this.context = context;
        this.container = visualizerLinearLayout;
    }

    private final Context context;
    private final LinearLayout container;
    private WaveformView waveformView;
    private Visualizer visualizer;
    /**
     * Session of the running Visualizer; it is null before the first successful start and after
     * release.
     */
    private Integer audioSessionId;
    private final String tag = "WaveFormVisualizer";

    /**
     * Replaces everything in the layout with one centred, semi-transparent white message that
     * fills it.
     */
    private final void showErrorView(Context errorContext, LinearLayout linearLayout) {
        linearLayout.removeAllViews();
        TextView textView = new TextView(errorContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setAlpha(0.6f);
        textView.setTextColor(Color.WHITE);
        textView.setText(errorContext.getString(R.string.failedToShowTrackVisualizer));
        linearLayout.addView(textView);
    }

    public final void release() {
        // Cleared before the null check, so a later start never skips, even when nothing was set
        // up.
        audioSessionId = null;
        if (waveformView == null || visualizer == null) {
            return;
        }
        waveformView.setEnabled(false);
        waveformView.setVisibility(View.GONE);
        // Failures are only logged; visualizer stays set if release throws.
        try {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        } catch (IllegalStateException e) {
            Log.d(tag, "Failed destroyVisualizer!", e);
        } catch (Exception e2) {
            Log.d(tag, "Failed destroyVisualizer!", e2);
        }
    }

    public final void start() {
        try {
            ExoPlayer audioPlayer = ManageMediaPlayers.companion.getCurrentPlayer();
            // When there is no usable player, session 0 is used, which in the Visualizer API means
            // the output mix.
            int sessionId = ((audioPlayer == null || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.NOT_INIT
                    || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.ERROR)
                    ? 0
                    : audioPlayer.getAudioSessionId());
            Integer currentSessionId = audioSessionId;
            // The same session keeps the existing Visualizer and view untouched.
            if (currentSessionId != null && sessionId == currentSessionId.intValue()) {
                Log.d(tag, "MediaSession is the same, skipping starting new waveform visualizer!");
                return;
            }
            if (visualizer != null) {
                // Only one Visualizer is kept; the old one is freed before a new one is created.
                visualizer.release();
            }
            visualizer = new Visualizer(sessionId);
            // The capture size can only be changed while the Visualizer is disabled, so it stays
            // off until configuration ends.
            visualizer.setEnabled(false);
            container.removeAllViews();
            waveformView = new WaveformView(context);
            waveformView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(waveformView);
            // Index 1 of the range is the largest allowed capture size.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Waveform capture on and FFT capture off, at half the maximum rate; only
            // onWaveFormDataCapture does work.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onFftDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onWaveFormDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                    waveformView.setSamples(bytes);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
            // Stored only after setup succeeds, so a failed start is retried on the next call.
            audioSessionId = sessionId;
            new Animations().alphaAnimation(0, 1, 1500L, waveformView);
        } catch (Exception e) {
            // audioSessionId keeps its previous value here.
            showErrorView(context, container);
            Log.d(tag, "Cannot initiateAndShowVisualizerForCurrentMediaPlayer - error on visualizer!", e);
        }
    }
}
