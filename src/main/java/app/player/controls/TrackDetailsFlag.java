package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;

import tc.a_2;

/** Condition of the track details update task. **/
final class TrackDetailsFlag implements a_2 {
    public static final TrackDetailsFlag INSTANCE = new TrackDetailsFlag();
    @Override
    public final Boolean c() {
        // The track-details task is gated by the flag that updateTrackDetails writes.
        return MediaPlayerState.INSTANCE.getShouldUpdateTrackDetailsUI();
    }
}
