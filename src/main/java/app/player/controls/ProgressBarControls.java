/*
 * Mirrors local playback position on a SeekBar read as a 0 to 100 percent scale, with an elapsed
 * and total time label. It turns user drags into seekTo calls on the media controller.
 * startUpdates enqueues a ProgressUpdater under a per-instance token with IsPlayingFlag as its
 * condition, and stopUpdates removes it by that token. Both directions read the last position and
 * total duration kept by ManageMediaPlayers, in milliseconds. Online radio shows elapsed time only
 * and keeps the bar at zero.
 */
package app.player.controls;

import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennerel.core.media_player.models.MediaPlayerPlayingType;
import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.model.Track;

import java.util.UUID;

import app.externalaudio.ManageMediaPlayers;
import app.format.TrackFormatter;
import app.mediabrowser.MediaBrowserManager;
import misatec.RepeatableTasks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Keeps the progress bar and elapsed time in sync with playback
 * and forwards user seek requests to the media controller.
 */
public final class ProgressBarControls {
    private final String logTag;
    private final SeekBar progressBar;
    private final TextView progressTextView;
    /**
     * The random suffix keeps this instance's task key distinct, so stopUpdates removes only its
     * own task.
     */
    private final String progressTrackToken;


    public ProgressBarControls(SeekBar trackProgressBar, TextView trackProgressTextView) {
        this.progressBar = trackProgressBar;
        this.progressTextView = trackProgressTextView;
        this.logTag = "ProgressBarControls";
        this.progressTrackToken = "progressBarTrackHandler-" + UUID.randomUUID();
    }


    /**
     * Seeks only for a local, non-streamed track that is PLAYING and has a positive known
     * duration; every other case returns without touching the player.
     */
    private final void seekToProgress(SeekBar seekBar) {
        if (MediaPlayerState.INSTANCE.getCurrentTrack() == null ||
                MediaPlayerState.INSTANCE.getMediaPlayerStatus() != MediaPlayerStatus.PLAYING ||
                MediaPlayerState.INSTANCE.getCurrentPlayingType() != MediaPlayerPlayingType.LOCAL_PLAYING) {
            return;
        }

        Track currentTrack = MediaPlayerState.INSTANCE.getCurrentTrack();
        if (currentTrack.getStreamUrl() != null) {
            return; // Cannot seek into a stream
        }

        long totalDuration = ManageMediaPlayers.companion.getLastTotalDurationValue();
        if (totalDuration <= 0L) {
            return;
        }

        try {
            float totalDurationFloat = (float) totalDuration;
            int progressValue = seekBar.getProgress();
            // Treats progress as a percentage, so the bar's maximum must be 100. For example,
            // progress 40 on a 200000 ms track gives 0.4 times 200000, position 80000.
            float progressPercent = progressValue / (float) 100;
            int newPosition = (int) (progressPercent * totalDurationFloat);

            // Sanity check to prevent seeking beyond the duration
            if (newPosition < 0 || newPosition > totalDurationFloat) {
                return;
            }

            // With no controller or no transport controls, the request is dropped silently.
            MediaControllerCompat mediaController = MediaBrowserManager.Companion.getController();
            MediaControllerCompat.TransportControls transportControls = mediaController != null ?
                    mediaController.getTransportControls() : null;
            if (transportControls != null) {
                transportControls.seekTo(newPosition);
            }
        } catch (Exception e) {
            Log.d(logTag, "Something happened on trackProgressHandler - progressBar setOnSeekChange!", e);
            // After a failure, the bar is reset to 0 rather than left at the dragged value.
            seekBar.setProgress(0);
        }
    }


    public final void startUpdates() {
        progressBar.setEnabled(true);

        Function0 task = new ProgressUpdater();
        RepeatableTasks.TaskManager.enqueue(
                new RepeatableTasks.TaskManager.TaskToExecute(
                        progressTrackToken,
                        IsPlayingFlag.INSTANCE,
                        task
                )
        );

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The updater's own setProgress calls report fromUser as
                // false, so they do not feed back into a seek.
                if (fromUser) {
                    seekToProgress(seekBar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    /**
     * The change listener stays attached, so drags still seek whenever the guards in
     * seekToProgress pass.
     */
    public final void stopUpdates() {
        RepeatableTasks.TaskManager.removeTask(progressTrackToken);
    }

    // --- Nested task actions ---
    private final class ProgressUpdater implements Function0 {
        ProgressUpdater() {
        }

        @Override
        public Object invoke() {
            try {
                // A position of zero skips this branch and falls to the end, which zeroes the bar
                // but leaves the time label unchanged.
                if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.LOCAL_PLAYING &&
                        ManageMediaPlayers.companion.getLastPositionValue() > 0L) {

                    long totalDurationMs = ManageMediaPlayers.companion.getLastTotalDurationValue();
                    long positionMs = ManageMediaPlayers.companion.getLastPositionValue();

                    // For example, 30000 of 120000 ms shows 30 s and 120 s and sets the progress
                    // to 25.
                    float totalMs = totalDurationMs;
                    float currentMs = positionMs;

                    progressTextView.setText(TrackFormatter.Companion.formatDuration(currentMs / 1000.0f) + " - " + TrackFormatter.Companion.formatDuration(totalMs / 1000.0f));
                    progressBar.setProgress((int) ((currentMs / totalMs) * 100));
                    return Unit.INSTANCE;
                }

                // Radio has no total, so only elapsed seconds are shown; for example, 65000 ms
                // becomes 65.0 passed to formatDuration.
                if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                    long positionMs = ManageMediaPlayers.companion.getLastPositionValue();
                    float currentSecs = ((float) positionMs) / 1000.0f;
                    progressTextView.setText(TrackFormatter.Companion.formatDuration(currentSecs));
                    progressBar.setProgress(0);
                    return Unit.INSTANCE;
                }

                progressBar.setProgress(0);
                return Unit.INSTANCE;

            } catch (Exception e) {
                // Failures are logged and the task still returns Unit, leaving the views as they
                // were.
                Log.d(logTag, "Something happened on trackProgressHandler - progressBar!", e);
                return Unit.INSTANCE;
            }
        }
    }

}
