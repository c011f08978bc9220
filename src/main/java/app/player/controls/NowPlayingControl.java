/*
 * Fills the now playing card's labels, spinner and artwork from MediaPlayerState. It picks a
 * stopped, error, loading, local track or online radio layout from the player's status and playing
 * type. startObserving refreshes once right away, then enqueues two repeatable tasks, each keyed
 * by a per-instance token: the track details task is paired with TrackDetailsFlag and the loading
 * task with LoadingProgressFlag. The refresh methods write those same MediaPlayerState flags back,
 * so views and flags stay coupled through that shared singleton. stopObserving on the same
 * instance removes the tasks by their tokens.
 */
package app.player.controls;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerel.core.media_player.models.MediaPlayerPlayingType;
import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader;
import com.zennerel.model.Playlist;
import com.zennerel.model.Track;
import com.zennerel.music_player.R;

import com.zennerel.common.Commons;
import app.artistdetails.ArtistDetailsManager;
import app.format.TrackFormatter;
import app.metadata.MetadataFetcher;
import app.tracks.TracksListGenerator;
import misatec.RepeatableTasks;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * View binder for the "Now Playing" card in the player UI.
 * Keep title, artist, album, metadata text and artwork in sync with MediaPlayerState, updated by repeatable tasks.
 */
public final class NowPlayingControl {
    /**
     * Most getString calls check this for null and then set null text; setLocalTrackDetails uses
     * it unchecked inside its try block.
     */
    private final Context context;

    private final TextView titleView;
    private final TextView playlistNameView;
    private final TextView artistNameView;
    private final TextView albumNameView;
    private final TextView audioMetadataView;

    private final ImageView currentTrackImageView;
    private final ProgressBar loadingProgressBar;

    private final String logTag;
    private final MetadataFetcher metadataFetcher;
    /**
     * Its boolean result becomes the track details flag, and stopObserving resets it.
     */
    private final ArtistDetailsManager artworkLoader;

    /**
     * The random UUID suffix keeps two instances from sharing a key, so removeTask in
     * stopObserving drops only this instance's tasks.
     */
    private final String trackDetailsToken;
    private final String loadingProgressToken;
    private final String errorStateToken;

    public NowPlayingControl(
            Context context,
            TextView nowPlayingTitle,
            TextView playlistName,
            TextView artistName,
            TextView albumName,
            TextView audioMetadata,
            ImageView currentTrackImageView,
            ProgressBar loadingTrackProgressBar
    ) {
        this.context = context;
        this.titleView = nowPlayingTitle;
        this.playlistNameView = playlistName;
        this.artistNameView = artistName;
        this.albumNameView = albumName;
        this.audioMetadataView = audioMetadata;
        this.currentTrackImageView = currentTrackImageView;
        this.loadingProgressBar = loadingTrackProgressBar;
        this.logTag = "NowPlayingControl";
        this.trackDetailsToken = "shouldUpdateTrackDetailsUI-" + UUID.randomUUID();
        this.loadingProgressToken = "shouldUpdateLoadingTrackProgressBarUI-" + UUID.randomUUID();
        this.errorStateToken = "shouldUpdateErrorState-" + UUID.randomUUID();
        this.metadataFetcher = new MetadataFetcher(context);
        this.artworkLoader = new ArtistDetailsManager();
    }

    /**
     * Acts only when the status is STOPPED, even though updateTrackDetails also calls it for a
     * null current track. A null track under any other status therefore leaves the views as they
     * were. It restores the placeholder strings, hides the spinner and resets the artwork to the
     * default album icon.
     */
    private final void showStoppedState() {
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.STOPPED) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
            playlistNameView.setVisibility(View.VISIBLE);

            playlistNameView.setText(context != null ? context.getString(R.string.playlist_all_tracks) : null);

            artistNameView.setVisibility(View.VISIBLE);
            artistNameView.setText(context != null ? context.getString(R.string.artistName) : null);

            albumNameView.setVisibility(View.VISIBLE);
            albumNameView.setText(context != null ? context.getString(R.string.albumName) : null);

            titleView.setText(context != null ? context.getString(R.string.playingNow) : null);

            audioMetadataView.setText(context != null ? context.getString(R.string.audioMetadata) : null);

            currentTrackImageView.setImageResource(R.drawable.baseline_album_white_48dp);
            // Replaces any earlier click listener on the artwork with the no-op handler below.
            currentTrackImageView.setOnClickListener(view -> onArtworkClick(view));
        }
    }

    private static final void onArtworkClick(View view) {
        // Intentional no-op.
    }

    /**
     * Acts only under ERROR status. setOnlineRadioDetails also calls it for a null context, which
     * changes nothing unless the status is ERROR too. The artwork is not touched here.
     */
    private final void showErrorState() {
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.ERROR) {
            loadingProgressBar.setVisibility(View.INVISIBLE);

            playlistNameView.setVisibility(View.VISIBLE);
            playlistNameView.setText("-");

            artistNameView.setVisibility(View.VISIBLE);
            artistNameView.setText("-");

            albumNameView.setVisibility(View.VISIBLE);
            albumNameView.setText("-");

            audioMetadataView.setText("-");

            titleView.setText(context != null ? context.getString(R.string.audioFileStreamFailed) : null);
        }
    }

    /**
     * PREPARING_TO_START shows the spinner, hides the three secondary labels and returns early, so
     * the loading flag stays set. PLAYING, STOPPED or PAUSED restore the labels and clear the flag
     * that LoadingProgressFlag reads. Any other status, such as ERROR, changes nothing.
     */
    private final void updateLoadingState() {
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PREPARING_TO_START) {
            loadingProgressBar.setVisibility(View.VISIBLE);

            playlistNameView.setVisibility(View.INVISIBLE);
            artistNameView.setVisibility(View.INVISIBLE);
            albumNameView.setVisibility(View.INVISIBLE);

            titleView.setText(context != null ? context.getString(R.string.loadingMightTakeAWhile) : null);

            audioMetadataView.setText("");
            return;
        }

        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING ||
                MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.STOPPED ||
                MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PAUSED) {
            loadingProgressBar.setVisibility(View.INVISIBLE);

            playlistNameView.setVisibility(View.VISIBLE);
            artistNameView.setVisibility(View.VISIBLE);
            albumNameView.setVisibility(View.VISIBLE);

            MediaPlayerState.INSTANCE.setShouldUpdateLoadingTrackProgressBarUI(false);
        }
    }

    /**
     * Returns the artwork loader's result, which updateTrackDetails stores as the track details
     * flag. Text errors are logged and swallowed, so some views can keep old values. The artwork
     * step still runs afterwards, even under ERROR status.
     */
    private final boolean setLocalTrackDetails(Track currentTrack) {
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() != MediaPlayerStatus.ERROR) {
            try {
                // A negative index means the path is not in the current playlist. The playlist
                // line then shows the not available string and the album is shown unshortened.
                if (TracksListGenerator.indexOfPathInPlaylist(currentTrack.getPath()) < 0) {
                    playlistNameView.setText(context.getString(R.string.not_available));
                    albumNameView.setText(currentTrack.getAlbum());
                } else {
                    WexPlaylistLoader.Companion companion = WexPlaylistLoader.Companion;
                    Playlist playlist = companion.getCurrentPlaylist();
                    String parentFolderOrArtist = playlist.getParentFolderOrArtist();

                    Integer size = companion.getCurrentPlaylist().getSize();

                    TrackFormatter.Companion trackFormatter = TrackFormatter.Companion;
                    String trimmedPlaylist = trackFormatter.shorten(parentFolderOrArtist, 55);
                    int index = TracksListGenerator.indexOfPathInPlaylist(currentTrack.getPath());
                    String ofText = context.getString(R.string.of);
                    String tracksText = context.getString(R.string.tracksLowerCapital);
                    // The index is zero based, so index 4 in a playlist of size 12 shows the
                    // shortened folder or artist name, then 5, the of string, 12 and the tracks
                    // string.
                    playlistNameView.setText(trimmedPlaylist + " ◦ " + (index + 1) + " " + ofText + " " + size + " " + tracksText);

                    String totalPlaylistDuration = companion.getDurationText(companion.getCurrentPlaylist());
                    // An empty duration text drops the duration suffix rather than showing a blank
                    // value.
                    if (totalPlaylistDuration.length() > 0) {
                        albumNameView.setText(trackFormatter.shorten(currentTrack.getAlbum(), 55) + " ◦ " + context.getString(R.string.duration) + " " + totalPlaylistDuration);
                    } else {
                        albumNameView.setText(currentTrack.getAlbum());
                    }
                }

                artistNameView.setText(currentTrack.getArtist());
                titleView.setText(currentTrack.getTitle());
                audioMetadataView.setText(metadataFetcher.describeTrackAudio(context, currentTrack, false));
            } catch (Exception e) {
                Log.d(logTag, "Error occurred when setting track details!", e);
            }
        } else {
            showErrorState();
        }

        try {
            // Runs outside the ERROR check; any exception here yields false.
            return artworkLoader.loadArtistArtwork(context, currentTrackImageView, currentTrack, WexPlaylistLoader.Companion.getCurrentPlaylist(), R.drawable.baseline_album_white_48dp, false);
        } catch (Exception e2) {
            Log.d(logTag, "Error occurred when getting track artwork!", e2);
            return false;
        }
    }

    /**
     * Stores the outcome in shouldUpdateTrackDetailsUI. The flag stays false on the stopped path,
     * for any playing type other than local or online radio, and after an exception, which also
     * shows a toast. Otherwise it takes the artwork loader's result.
     */
    private final void updateTrackDetails() {
        boolean shouldUpdate = false;

        try {
            Track currentTrack = MediaPlayerState.INSTANCE.getCurrentTrack();
            if (currentTrack == null || MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.STOPPED) {
                showStoppedState();
            } else if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.LOCAL_PLAYING) {
                shouldUpdate = setLocalTrackDetails(currentTrack);
            } else if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                shouldUpdate = setOnlineRadioDetails(currentTrack);
            }
        } catch (Exception e) {
            Log.d(logTag, "Exception occurred when setting track details!", e);

            Commons.Companion.showToast(
                    context,
                    this.context.getString(R.string.errorSettingTrackDetails),
                    Toast.LENGTH_SHORT,
                    0
            );
            shouldUpdate = false;
        }

        MediaPlayerState.INSTANCE.setShouldUpdateTrackDetailsUI(shouldUpdate);
    }

    /**
     * Puts the display title in the title line, tags in the artist line, country in the album
     * line, and the station title after the station label. A null context or ERROR status goes to
     * showErrorState instead. As in the local path, the artwork step runs regardless and its
     * result is returned.
     */
    private final boolean setOnlineRadioDetails(Track currentTrack) {
        try {
            if (context != null && MediaPlayerState.INSTANCE.getMediaPlayerStatus() != MediaPlayerStatus.ERROR) {
                this.titleView.setText(metadataFetcher.getDisplayTitle(currentTrack));
                this.artistNameView.setText(currentTrack.getTags());

                String country = currentTrack.getCountry();
                // A blank country shows " - " instead.
                this.albumNameView.setText(StringsKt.isBlank(country) ? " - " : country);

                this.playlistNameView.setText(this.context.getString(R.string.onlineRadioStation) + " ~ " + currentTrack.getTitle());

                this.audioMetadataView.setText(this.metadataFetcher.describeTrackAudio(this.context, currentTrack, true));
            } else {
                showErrorState();
            }
        } catch (Exception e) {
            Log.d(this.logTag, "Error occurred when setting track details!", e);
        }

        try {
            return this.artworkLoader.loadRadioArtwork(this.context, this.currentTrackImageView, currentTrack, R.drawable.baseline_album_white_48dp, false);
        } catch (Exception e2) {
            Log.d(this.logTag, "Error occurred when setting online radio artwork!", e2);
            return false;
        }
    }

    /** Refreshes the views and schedules the recurring update tasks. **/
    public final void startObserving() {
        // Hides the artwork while PLAYING or PAUSED, before the first refresh.
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING ||
                MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PAUSED) {
            currentTrackImageView.setVisibility(View.INVISIBLE);
        }

        // Fills the card before either task runs; both calls also write the flags that the two
        // tasks below take as conditions.
        updateTrackDetails();
        updateLoadingState();

        // Each task pairs this instance's token with a shared flag singleton and a fresh inner
        // updater bound to this instance.
        RepeatableTasks.TaskManager.enqueue(new RepeatableTasks.TaskManager.TaskToExecute(trackDetailsToken, TrackDetailsFlag.INSTANCE, new TrackDetailsUpdater()));
        RepeatableTasks.TaskManager.enqueue(new RepeatableTasks.TaskManager.TaskToExecute(loadingProgressToken, LoadingProgressFlag.INSTANCE, new LoadingStateUpdater()));
    }

    /** Resets the artwork loader and stops the recurring tasks. **/
    public final void stopObserving() {
        // Removal uses the tokens built in the constructor, so only this instance's tasks are
        // affected.
        this.artworkLoader.reset();
        RepeatableTasks.TaskManager.removeTask(trackDetailsToken);
        RepeatableTasks.TaskManager.removeTask(loadingProgressToken);
        RepeatableTasks.TaskManager.removeTask(errorStateToken);
    }

    // --- Nested task actions ---

    private final class TrackDetailsUpdater implements Function0 {
        TrackDetailsUpdater() {
        }

        @Override
        public Object invoke() {
            // Adapts updateTrackDetails to Function0; Unit.INSTANCE is the value a Kotlin function
            // without a result returns.
            updateTrackDetails();
            return Unit.INSTANCE;
        }
    }

    private final class LoadingStateUpdater implements Function0 {
        LoadingStateUpdater() {
        }

        @Override
        public Object invoke() {
            // Same adapter shape for updateLoadingState.
            updateLoadingState();
            return Unit.INSTANCE;
        }
    }
}
