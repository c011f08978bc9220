package app.externalaudio;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import com.zennerel.core.media_player.media_session.MediaSessionController;
import com.zennerel.model.Track;

import app.mediabrowser.MediaBrowserManager;
import gc.x_2;
import misatec.RepeatableTasks;
import tc.a_2;
import uc.m_2;

/**
 * Runs when the player is ready. It keeps its own track because the shared state is cleared right
 * after enqueueing.
 */
final class PlayDelayedTrackAction extends m_2 implements a_2 {
    final Track externalTrackToPlay;

    PlayDelayedTrackAction(Track externalTrackToPlay) {
        super(0);
        this.externalTrackToPlay = externalTrackToPlay;
    }

    public final void playTrack() {
        // The task is removed by the shared key before playing, so this action does not fire
        // again.
        RepeatableTasks.manager.removeTask(ExternalAudioPlayback.getExternalTrackToPlayKey());
        Log.d("ExternalAudioFilePreparing", "Playing externalTrackToPlay (delayed): " + this.externalTrackToPlay);
        Bundle data = new Bundle();
        data.putSerializable("track", this.externalTrackToPlay);
        MediaControllerCompat controller = MediaBrowserManager.sharedState.getController();
        // If the controller is still null, nothing plays, and because the task is already removed
        // there is no retry.
        if (controller != null) {
            MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
            if (transportControls != null) {
                transportControls.e(MediaSessionController.companion.getPlayActionName(), data);
            }
        }
    }

    @Override
    public Object c() {
        playTrack();
        return x_2.a;
    }
}
