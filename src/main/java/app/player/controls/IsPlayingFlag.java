package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;

import tc.a_2;

/** Condition of the progress update task. **/
final class IsPlayingFlag implements a_2 {
    public static final IsPlayingFlag INSTANCE = new IsPlayingFlag();
    @Override
    public final Boolean c() {
        // Progress updates run only in PLAYING status; when paused, the bar keeps its last value.
        return MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING;
    }
}
