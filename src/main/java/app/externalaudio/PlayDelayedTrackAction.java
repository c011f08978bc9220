package app.externalaudio;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import com.zennerel.core.media_player.media_session.MediaSessionController;
import com.zennerel.model.Track;

import app.mediabrowser.MediaBrowserManager;
import kotlin.Unit;
import misatec.RepeatableTasks;
import kotlin.jvm.functions.Function0;

/**
 * Deferred play step for the task queued under the shared external-track key, run once the
 * connection check passes. playTrack first removes that task so the track is not sent again, then
 * sends the same custom play action with the track in the "track" extra that the connected path
 * uses.
 */
final class PlayDelayedTrackAction implements Function0 {
    final Track externalTrackToPlay;

    PlayDelayedTrackAction(Track externalTrackToPlay) {
        this.externalTrackToPlay = externalTrackToPlay;
    }

    public final void playTrack() {
        // Removal comes first, so a later readiness check cannot trigger a second play even if
        // sending fails.
        RepeatableTasks.TaskManager.removeTask(ExternalAudioPlayback.getExternalTrackToPlayKey());
        Log.d("ExternalAudioFilePreparing", "Playing externalTrackToPlay (delayed): " + this.externalTrackToPlay);
        Bundle data = new Bundle();
        data.putSerializable("track", this.externalTrackToPlay);
        MediaControllerCompat controller = MediaBrowserManager.Companion.getController();
        if (controller != null) {
            MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
            if (transportControls != null) {
                transportControls.sendCustomAction(MediaSessionController.getPlayAction(), data);
            }
        }
    }

    @Override
    public Object invoke() {
        playTrack();
        // Unit is returned to satisfy the Kotlin function type this task expects.
        return Unit.INSTANCE;
    }
}
