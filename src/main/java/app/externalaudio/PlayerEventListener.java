package app.externalaudio;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import java.util.Iterator;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Handles playback error events from a {@link ExoPlayer} instance.
 * <p>
 * This listener marks the associated {@link AsyncMediaPlayerModel} as not prepared,
 * still loading, and having errors when playback fails.
 */
public final class PlayerEventListener implements Player.Listener {

    final ExoPlayer audioPlayer;

    PlayerEventListener(ExoPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    /**
     * Called when a playback error occurs.
     * <p>
     * Updates the corresponding {@link AsyncMediaPlayerModel} to reflect the error state.
     *
     * @param error the playback exception encountered
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
        Log.i("AsyncMediaPlayer", "onPlayerError: " + error);
        Iterator<AsyncMediaPlayerModel> it = ManageMediaPlayers.getMediaPlayers().iterator();
        AsyncMediaPlayerModel playerModel = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            AsyncMediaPlayerModel next = it.next();
            // Models are matched by audio session id. If none matches, for example after removal,
            // the error is only logged.
            if (next.getAudioSessionId() == this.audioPlayer.getAudioSessionId()) {
                playerModel = next;
                break;
            }
        }
        if (playerModel != null) {
            playerModel.setPrepared(false);
            // Loading stays true alongside the error, so the error pass in cleanUpPlayers skips
            // the model and only the 30 s timeout removes it; stopAndRemovePlayers also treats it
            // as loading.
            playerModel.setLoading(true);
            playerModel.setHasErrors(true);
        }
    }
}
