package audio.waveform;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import animation.ViewAnimator;

import b1.v_2;

import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.music_player.R;

import helpers.AnimationHelper;

import app.externalaudio.ManageMediaPlayers;

import uc.k_2;

public final class WaveformVisualizer {

    public WaveformVisualizer(Context context, LinearLayout visualizerLinearLayout) {
        k_2.e(context, "context");
        k_2.e(visualizerLinearLayout, "visualizerLinearLayout");
        this.context = context;
        this.container = visualizerLinearLayout;
    }

    private final Context context;
    private final LinearLayout container;
    private WaveformView waveformView;
    private Visualizer visualizer;
    private Integer audioSessionId;
    private final String tag = "WaveFormVisualizer";

    /**
     * Gravity 17 centres the text, -1 sizes are MATCH_PARENT, and colour -1 is opaque white.
     */
    private final void showErrorView(Context errorContext, LinearLayout linearLayout) {
        linearLayout.removeAllViews();
        TextView textView = new TextView(errorContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        textView.setGravity(17);
        textView.setAlpha(0.6f);
        textView.setTextColor(-1);
        textView.setText(errorContext.getString(R.string.failedToShowTrackVisualizer));
        linearLayout.addView(textView);
    }

    public final void release() {
        // This is cleared before the early return, so a following start() cannot be skipped as the
        // same session even when teardown is skipped or fails.
        audioSessionId = null;
        if (waveformView == null || visualizer == null) {
            return;
        }
        WaveformView viewToDisable = waveformView;
        k_2.b(viewToDisable);
        viewToDisable.setEnabled(false);
        WaveformView viewToHide = waveformView;
        k_2.b(viewToHide);
        viewToHide.setVisibility(View.GONE);
        try {
            Visualizer visualizerToDisable = visualizer;
            k_2.b(visualizerToDisable);
            visualizerToDisable.setEnabled(false);
            Visualizer visualizerToRelease = visualizer;
            k_2.b(visualizerToRelease);
            visualizerToRelease.release();
            // If disabling or releasing throws, this is skipped and the field keeps the old
            // instance.
            visualizer = null;
        } catch (IllegalStateException e) {
            Log.d(tag, "Failed destroyVisualizer!", e);
        } catch (Exception e2) {
            Log.d(tag, "Failed destroyVisualizer!", e2);
        }
    }

    public final void start() {
        try {
            v_2 audioPlayer = ManageMediaPlayers.Companion.getCurrentPlayer();
            // Session 0 is used without a usable player; a Visualizer on session 0 attaches to the
            // global output mix.
            int sessionId = ((audioPlayer == null || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.NOT_INIT
                    || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.ERROR)
                    ? 0
                    : audioPlayer.y());
            Integer currentSessionId = audioSessionId;
            if (currentSessionId != null && sessionId == currentSessionId.intValue()) {
                Log.d(tag, "MediaSession is the same, skipping starting new waveform visualizer!");
                return;
            }
            // The previous instance is released before its replacement is created, so two are
            // never held at once.
            if (visualizer != null) {
                Visualizer previousVisualizer = visualizer;
                k_2.b(previousVisualizer);
                previousVisualizer.release();
            }
            visualizer = new Visualizer(sessionId);
            Visualizer newVisualizer = visualizer;
            k_2.b(newVisualizer);
            // Capture size and listener can only be changed while disabled, because Visualizer
            // throws IllegalStateException otherwise. Enable only after both are set.
            newVisualizer.setEnabled(false);
            container.removeAllViews();
            waveformView = new WaveformView(context);
            WaveformView newView = waveformView;
            k_2.b(newView);
            newView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            container.addView(waveformView);
            Visualizer sizedVisualizer = visualizer;
            k_2.b(sizedVisualizer);
            // Index 1 of the range is the largest supported capture size.
            sizedVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            Visualizer listenedVisualizer = visualizer;
            k_2.b(listenedVisualizer);
            listenedVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onFftDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                    k_2.e(capturingVisualizer, "visualizer");
                    k_2.e(bytes, "bytes");
                }

                @Override
                public void onWaveFormDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                    k_2.e(capturingVisualizer, "visualizer");
                    k_2.e(bytes, "bytes");
                    // This reads the field on each call, so it follows whichever view the latest
                    // start() installed.
                    WaveformView targetView = waveformView;
                    k_2.b(targetView);
                    targetView.setSamples(bytes);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            Visualizer enabledVisualizer = visualizer;
            k_2.b(enabledVisualizer);
            enabledVisualizer.setEnabled(true);
            ViewAnimator viewAnimator = AnimationHelper.INSTANCE.getViewAnimator();
            WaveformView animatedView = waveformView;
            k_2.b(animatedView);
            viewAnimator.animate(0, 1, 1500L, animatedView);
        } catch (Exception e) {
            showErrorView(context, container);
            Log.d(tag, "Cannot initiateAndShowVisualizerForCurrentMediaPlayer - error on visualizer!", e);
        }
    }
}
