/*
 * Returns MediaPlayerState's shouldUpdateLoadingTrackProgressBarUI value as the flag of
 * NowPlayingControl's loading state task. NowPlayingControl clears that value once the status
 * settles.
 */
package app.player.controls;

import com.zennerel.core.media_player.models.MediaPlayerState;

import kotlin.jvm.functions.Function0;

/** Condition of the loading progress update task. **/
final class LoadingProgressFlag implements Function0 {
    public static final LoadingProgressFlag INSTANCE = new LoadingProgressFlag();
    @Override
    public final Boolean invoke() {
        return MediaPlayerState.INSTANCE.getShouldUpdateLoadingTrackProgressBarUI();
    }
}
