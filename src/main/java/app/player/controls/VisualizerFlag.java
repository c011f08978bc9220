/*
 * Returns MediaPlayerState's shouldUpdateVisualizer value as the flag of VisualizerControls' task,
 * which clears it once the waveform layout is shown.
 */
package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;

import kotlin.jvm.functions.Function0;

/** Condition of the visualizer update task. **/
final class VisualizerFlag implements Function0 {
    public static final VisualizerFlag INSTANCE = new VisualizerFlag();
    @Override
    public final Boolean invoke() {
        return MediaPlayerState.INSTANCE.getShouldUpdateVisualizer();
    }
}
