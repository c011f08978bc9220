/*
 * Reports whether MediaPlayerState's status is exactly PLAYING. Its single shared INSTANCE is the
 * flag that ProgressBarControls passes when it enqueues its progress task.
 */
package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;

import kotlin.jvm.functions.Function0;

/** Condition of the progress update task. **/
final class IsPlayingFlag implements Function0 {
    public static final IsPlayingFlag INSTANCE = new IsPlayingFlag();
    @Override
    public final Boolean invoke() {
        return MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING;
    }
}
