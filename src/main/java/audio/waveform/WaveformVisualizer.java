package audio.waveform;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.util.Log;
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

import kotlin.jvm.internal.Intrinsics;

public final class WaveformVisualizer {

    public WaveformVisualizer(Context context, LinearLayout visualizerLinearLayout) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(visualizerLinearLayout, "visualizerLinearLayout");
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
        Intrinsics.checkNotNull(viewToDisable);
        viewToDisable.setEnabled(false);
        WaveformView viewToHide = waveformView;
        Intrinsics.checkNotNull(viewToHide);
        viewToHide.setVisibility(View.GONE);
        try {
            Visualizer visualizerToDisable = visualizer;
            Intrinsics.checkNotNull(visualizerToDisable);
            visualizerToDisable.setEnabled(false);
            Visualizer visualizerToRelease = visualizer;
            Intrinsics.checkNotNull(visualizerToRelease);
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
            ExoPlayer audioPlayer = ManageMediaPlayers.companion.getCurrentPlayer();
            // Session 0 is used without a usable player; a Visualizer on session 0 attaches to the
            // global output mix.
            int sessionId = ((audioPlayer == null || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.NOT_INIT
                    || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.ERROR)
                    ? 0
                    : audioPlayer.getAudioSessionId());
            Integer currentSessionId = audioSessionId;
            if (currentSessionId != null && sessionId == currentSessionId.intValue()) {
                Log.d(tag, "MediaSession is the same, skipping starting new waveform visualizer!");
                return;
            }
            // The previous instance is released before its replacement is created, so two are
            // never held at once.
            if (visualizer != null) {
                Visualizer previousVisualizer = visualizer;
                Intrinsics.checkNotNull(previousVisualizer);
                previousVisualizer.release();
            }
            visualizer = new Visualizer(sessionId);
            Visualizer newVisualizer = visualizer;
            Intrinsics.checkNotNull(newVisualizer);
            // Capture size and listener can only be changed while disabled, because Visualizer
            // throws IllegalStateException otherwise. Enable only after both are set.
            newVisualizer.setEnabled(false);
            container.removeAllViews();
            waveformView = new WaveformView(context);
            WaveformView newView = waveformView;
            Intrinsics.checkNotNull(newView);
            newView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            container.addView(waveformView);
            Visualizer sizedVisualizer = visualizer;
            Intrinsics.checkNotNull(sizedVisualizer);
            // Index 1 of the range is the largest supported capture size.
            sizedVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            Visualizer listenedVisualizer = visualizer;
            Intrinsics.checkNotNull(listenedVisualizer);
            listenedVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onFftDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                    Intrinsics.checkNotNullParameter(capturingVisualizer, "visualizer");
                    Intrinsics.checkNotNullParameter(bytes, "bytes");
                }

                @Override
                public void onWaveFormDataCapture(Visualizer capturingVisualizer, byte[] bytes, int samplingRate) {
                    Intrinsics.checkNotNullParameter(capturingVisualizer, "visualizer");
                    Intrinsics.checkNotNullParameter(bytes, "bytes");
                    // This reads the field on each call, so it follows whichever view the latest
                    // start() installed.
                    WaveformView targetView = waveformView;
                    Intrinsics.checkNotNull(targetView);
                    targetView.setSamples(bytes);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            Visualizer enabledVisualizer = visualizer;
            Intrinsics.checkNotNull(enabledVisualizer);
            enabledVisualizer.setEnabled(true);
            audioSessionId = sessionId;
            Animations viewAnimator = new Animations();
            WaveformView animatedView = waveformView;
            Intrinsics.checkNotNull(animatedView);
            viewAnimator.alphaAnimation(0, 1, 1500L, animatedView);
        } catch (Exception e) {
            showErrorView(context, container);
            Log.d(tag, "Cannot initiateAndShowVisualizerForCurrentMediaPlayer - error on visualizer!", e);
        }
    }
}
