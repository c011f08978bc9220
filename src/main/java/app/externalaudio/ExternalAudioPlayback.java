/*
 * Turns a view intent for an audio file into a track held on the player state, then plays it once
 * the media browser is connected. handleViewIntent resolves the URI to a path and a Track, either
 * found in the library or built from the file's own format, and marks the state as set.
 * playExternalTrackIfSet must run afterwards: it sends a play action at once if connected,
 * otherwise queues a task that waits for the connection, and in both cases clears the state so the
 * track plays only once.
 */
package app.externalaudio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.widget.Toast;

import com.zennerel.core.media_player.media_session.MediaSessionController;
import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.model.Track;
import com.zennerel.music_player.R;

import java.util.UUID;

import app.mediabrowser.MediaBrowserManager;
import app.tracks.TracksListGenerator;
import com.zennerel.common.Commons;
import com.zennerel.common.file_path.FilePath;
import misatec.RepeatableTasks;

public abstract class ExternalAudioPlayback {

    /**
     * The random suffix makes the task key unique to this process, so removeTask only touches the
     * task queued here.
     */
    private static final String externalTrackToPlayKey =
            "externalTrackToPlay-" + UUID.randomUUID();

    public static final ExternalAudioCompanion companion = new ExternalAudioCompanion();

    public static final String getExternalTrackToPlayKey() {
        return externalTrackToPlayKey;
    }

    public static final class ExternalAudioCompanion {

        private ExternalAudioCompanion() {
        }

        /**
         * Returns null only when the library lookups fail and the file's format cannot be read
         * either.
         */
        private final Track resolveTrack(String filePath) {
            Track trk;
            try {
                try {
                    // The last path segment is tried as a numeric id first, e.g. ".../media/42"
                    // looks up id 42, while ".../song.mp3" makes parseLong throw and falls back to
                    // the path lookup.
                    String audioFileId = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                    Log.d("ExternalAudioFilePreparing", "External audio file to play has audioFileId. audioFileId: " + audioFileId);
                    trk = TracksListGenerator.findTrackById(Long.parseLong(audioFileId));
                } catch (Exception e) {
                    Log.d("ExternalAudioFilePreparing", "Failed to get audioFileId ... trying to treat the audio file as path.");
                    Log.d("ExternalAudioFilePreparing", "External audio file to play is a file path. Path: " + filePath);
                    trk = TracksListGenerator.findTrackByFilePath(filePath);
                }
            } catch (Exception e2) {
                trk = null;
            }
            // Reached also when the id lookup returns null without throwing; in that case the path
            // lookup is skipped and a custom track is built.
            if (trk == null) {
                Log.d("ExternalAudioFilePreparing", "Track to play cannot be found in existing tracks list, creating a custom track to play the external file!");
                try {
                    MediaExtractor extractor = new MediaExtractor();
                    extractor.setDataSource(filePath);
                    MediaFormat format = extractor.getTrackFormat(0);
                    String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                    // The duration comes from the first track's format in microseconds, cast to
                    // int; id -1 and the placeholder fields mark a track not from the library.
                    trk = new Track(-1L, null, fileName, filePath, Integer.valueOf((int) format.getLong("durationUs")), "-", "-", null, "N/A", "N/A", format.getInteger("bitrate"), "");
                } catch (Exception e3) {
                    Log.d("ExternalAudioFilePreparing", "Something went wrong went trying to build track for external file!", e3);
                }
            }
            return trk;
        }

        public final void handleViewIntent(Context context, Intent intent, MediaPlayerState mediaState) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                boolean shouldPlayFileFromExternal = true;
                Uri dataUri = intent.getData();
                String filePath = dataUri.getPath();
                // Paths with a "radio" directory segment, such as "/x/radio/y", are left for other
                // handling and nothing is set.
                if (filePath.matches(".*/" + "radio" + "/.*")) {
                    shouldPlayFileFromExternal = false;
                }
                if (shouldPlayFileFromExternal) {
                    Log.d("ExternalAudioFilePreparing", "Should play file from external! File: " + filePath);
                    // The URI (content or file) is resolved to a file path before the lookup.
                    mediaState.setExternalTrackToPlay(resolveTrack(FilePath.Companion.resolvePath(context, dataUri)));
                    // Set even when resolving gave null, so playExternalTrackIfSet can show the
                    // not-found toast.
                    mediaState.setExternalTrackToPlayWasSet(true);
                }
            }
        }

        public final void playExternalTrackIfSet(Context context, MediaPlayerState mediaState) {
            if (mediaState.getExternalTrackToPlayWasSet()) {
                Track externalTrackToPlay = mediaState.getExternalTrackToPlay();
                Log.d("ExternalAudioFilePreparing", "ExternalTrackToPlayWasSet was set, playing externalTrackToPlay: " + (externalTrackToPlay != null ? externalTrackToPlay.getTitle() : null));
                if (mediaState.getExternalTrackToPlay() != null) {
                    if (MediaBrowserManager.Companion.isConnected()) {
                        Bundle data = new Bundle();
                        data.putSerializable("track", mediaState.getExternalTrackToPlay());
                        MediaControllerCompat controller = MediaBrowserManager.Companion.getController();
                        if (controller != null) {
                            MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
                            if (transportControls != null) {
                                transportControls.sendCustomAction(MediaSessionController.getPlayAction(), data);
                            }
                        }
                    } else {
                        // Not connected yet: retry until the player is ready, then play the track
                        RepeatableTasks.TaskManager.TaskToExecute taskToExecute = new RepeatableTasks.TaskManager.TaskToExecute(getExternalTrackToPlayKey(), IsPlayerReadyCheck.INSTANCE, new PlayDelayedTrackAction(mediaState.getExternalTrackToPlay()));
                        RepeatableTasks.TaskManager.enqueue(taskToExecute);
                    }
                } else {
                    // Reached when the file could be neither found nor read.
                    Commons.Companion.showToast(context, context.getString(R.string.noExternalAudioFileFound), Toast.LENGTH_SHORT, 4000);
                }
                // Clearing both fields means a later call does nothing until a new view intent
                // arrives.
                mediaState.setExternalTrackToPlay(null);
                mediaState.setExternalTrackToPlayWasSet(false);
            }
        }
    }
}
