/*
 * Returns MediaPlayerState's shouldUpdateTrackDetailsUI value, the flag of NowPlayingControl's
 * track details task, which updateTrackDetails rewrites after every refresh.
 */
package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;

import kotlin.jvm.functions.Function0;

/** Condition of the track details update task. **/
final class TrackDetailsFlag implements Function0 {
    public static final TrackDetailsFlag INSTANCE = new TrackDetailsFlag();
    @Override
    public final Boolean invoke() {
        return MediaPlayerState.INSTANCE.getShouldUpdateTrackDetailsUI();
    }
}
