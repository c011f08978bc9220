package app.externalaudio;

import android.util.Log;

import b1.v_2;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import java.util.Iterator;

import u0.d0_2;
import u0.f0_2;

import uc.k_2;

/**
 * Handles playback error events from a {@link v_2} instance.
 * <p>
 * This listener marks the associated {@link AsyncMediaPlayerModel} as not prepared,
 * still loading, and having errors when playback fails.
 */
public final class PlayerEventListener implements f0_2.d_2 {

    final v_2 audioPlayer;

    PlayerEventListener(v_2 audioPlayer) {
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
    public void C(d0_2 error) {
        k_2.e(error, "error");
        f0_2.d_2.super.C(error);
        Log.i("AsyncMediaPlayer", "onPlayerError: " + error);
        Iterator it = ManageMediaPlayers.getMediaPlayers().iterator();
        AsyncMediaPlayerModel playerModel = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            // Models are matched by audio session id. If none matches, for example after removal,
            // the error is only logged.
            if (((AsyncMediaPlayerModel) next).getAudioSessionId() == this.audioPlayer.y()) {
                playerModel = (AsyncMediaPlayerModel) next;
                break;
            }
        }
        AsyncMediaPlayerModel playerModel2 = playerModel;
        if (playerModel2 != null) {
            playerModel2.setPrepared(false);
            // Loading stays true alongside the error, so the error pass in cleanUpPlayers skips
            // the model and only the 30 s timeout removes it; stopAndRemovePlayers also treats it
            // as loading.
            playerModel2.setLoading(true);
            playerModel2.setHasErrors(true);
        }
    }
}
