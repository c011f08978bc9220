/*
 * Owns one WaveformVisualizer at a time and a repeatable task that starts it once its layout is on
 * screen. The task is keyed by a per-instance token with VisualizerFlag as its condition.
 * startVisualizer builds a new visualizer and enqueues the task. pauseVisualizer releases it but
 * keeps the reference and the task, while stopVisualizer releases it, drops the reference and
 * removes the task.
 */
package app.player.controls;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.zennerel.core.media_player.models.MediaPlayerState;

import java.util.UUID;

import misatec.RepeatableTasks;

import audio.waveform.WaveformVisualizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Drives the waveform visualizer widget based on MediaPlayerState.
 * Creates and releases the visualizer and starts it while its layout is shown.
 */
public final class VisualizerControls {
    private final String logTag;
    private final String visualizerToken;
    private WaveformVisualizer visualizer;
    private Context context;
    private LinearLayout waveFormLayout;

    public VisualizerControls(Context context, LinearLayout waveFormLayout) {
        this.context = context;
        this.waveFormLayout = waveFormLayout;
        this.logTag = "VisualizerControls";
        this.visualizerToken = "visualizerHandler-" + UUID.randomUUID();
    }


    private final void scheduleVisualizerUpdate(){
        Function0 task = new VisualizerUpdater();
        RepeatableTasks.TaskManager.enqueue(
                new RepeatableTasks.TaskManager.TaskToExecute(
                        this.visualizerToken, VisualizerFlag.INSTANCE, task
                )
        );
    }


    /**
     * Each call builds a fresh visualizer over waveFormLayout and enqueues the task again.
     */
    public final void startVisualizer() {
        visualizer = new WaveformVisualizer(context, waveFormLayout);
        scheduleVisualizerUpdate();
    }


    public final void stopVisualizer() {
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = null;
        RepeatableTasks.TaskManager.removeTask(visualizerToken);
    }


    /**
     * Unlike stopVisualizer, this keeps both the reference and the scheduled task.
     */
    public final void pauseVisualizer() {
        if (visualizer != null) {
            visualizer.release();
        }
    }

    // --- Nested task actions ---

    private final class VisualizerUpdater implements Function0 {
        VisualizerUpdater() {
        }

        @Override
        public Object invoke() {
            try {
                // While the layout is hidden, the flag stays set and nothing changes. Once it is
                // shown, the flag is cleared even if no visualizer exists.
                if (waveFormLayout.isShown()) {
                    if (visualizer != null) {
                        visualizer.start();
                    }
                    MediaPlayerState.INSTANCE.setShouldUpdateVisualizer(false);
                }
            } catch (Exception e) {
                Log.d(logTag, "Cannot show visualizer, most likely because user lacks permissions!", e);
            }
            return Unit.INSTANCE;
        }
    }

}
