package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;

import tc.a_2;

/** Condition of the visualizer update task. **/
final class VisualizerFlag implements a_2 {
    public static final VisualizerFlag INSTANCE = new VisualizerFlag();
    @Override
    public final Boolean c() {
        // The visualizer task runs while this flag is true; VisualizerUpdater clears it after a
        // start.
        return MediaPlayerState.INSTANCE.getShouldUpdateVisualizer();
    }
}
