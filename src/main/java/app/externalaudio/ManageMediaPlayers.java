/*
 * Plays tracks and radio streams through one ExoPlayer per request, each wrapped in an
 * AsyncMediaPlayerModel kept in a static list that every instance shares. playTrack creates and
 * prepares a player and adds its model. The player's listeners then set the model's loading,
 * prepared and error flags, finding it by audio session id. Two task objects, enqueued under a
 * per-instance tag, drive the rest when invoked. ProgressTask removes failed or timed-out models,
 * starts the first prepared model (cross-fading or replacing the current one), then advances the
 * queue or restarts a stuck stream. QueueCheckTask corrects a stale status, and the global
 * MediaPlayerState singleton carries status and UI refresh flags throughout.
 */
package app.externalaudio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.zennerel.core.local_database.PlayedTracksDatabase;
import com.zennerel.core.media_player.media_session.AudioFocusListener;
import com.zennerel.core.media_player.media_session.MediaSessionController;
import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;
import com.zennerel.core.media_player.models.MediaPlayerPlayingType;
import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.core.media_player.models.PlayedHistoryState;
import com.zennerel.model.Track;
import com.zennerel.music_player.R;

import app.monetization.AppLogger;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import misatec.RepeatableTasks;

import app.audio.CrossFader;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function0;

import androidx.media3.datasource.DefaultDataSource;

import app.player.controls.EqualizerControls;
import app.tracks.TracksListGenerator;
import app.mediabrowser.MediaBrowserManager;
import app.audio2.AudioPlayerUtils;
import app.metadata.MetadataFetcher;

public final class ManageMediaPlayers {
    /**
     * The random suffix makes each instance's task key distinct, so release removes exactly the
     * task entry this instance enqueued.
     */
    private final String tag;
    /**
     * Read by cleanUpPlayers, which drops a loading or errored model only once its creation time
     * and its last state update are both at least 30 s (30000 ms) old.
     */
    private final long timeoutSeconds;
    private final PlayedTracksDatabase localDatabase;
    private final Context context;
    private final CrossFader crossFadeManager;

    /**
     * Last radio position seen by checkOnlineStreamStuck, in seconds. It is reset to 0 when a
     * radio player starts or becomes ready, so the next check compares against zero.
     */
    private float lastPositionSeconds;

    /**
     * A value of -1 means no known position. handleTrackProgress and checkOnlineStreamStuck set
     * it, and stop, release, resetState and the exception handlers reset it to -1.
     */
    private static long lastPosition = -1L;
    /**
     * Set in milliseconds for local tracks. Radio checks always store -1 here because a stream has
     * no duration in this code.
     */
    private static long lastTotalDuration = -1L;
    /**
     * Static, so it is shared by all instances. PlayerEventListener and the playback-state
     * listener look models up here by audio session id, and Companion.getCurrentPlayer reads it as
     * well.
     */
    private static ArrayList<AsyncMediaPlayerModel> mediaPlayers = new ArrayList<>();

    /**
     * Opens the played-tracks database, which only release closes. The enqueued tasks also stay
     * registered until release; stop does not remove them.
     */
    public ManageMediaPlayers(Context context) {
        this.context = context;
        tag = "ManageMediaPlayers-" + UUID.randomUUID();
        timeoutSeconds = 30L;

        localDatabase = new PlayedTracksDatabase(context);
        crossFadeManager = new CrossFader();

        RepeatableTasks.TaskManager.enqueue(
                new RepeatableTasks.TaskManager.TaskToExecute(tag, new QueueCheckTask(),
                        new ProgressTask())
        );
    }

    private boolean debugEnabled = false;

    public static final Companion companion = new Companion();

    /**
     * Unlike stop, this also removes the enqueued tasks by tag and closes the database opened in
     * the constructor.
     */
    public final void release() {
        lastPosition = -1L;
        lastTotalDuration = -1L;
        RepeatableTasks.TaskManager.removeTask(tag);
        stopAndRemovePlayers();
        localDatabase.close();
    }

    /**
     * Keeps the tasks and the database, so a later playTrack can start playback again on this
     * instance.
     */
    public final void stop() {
        lastPosition = -1L;
        lastTotalDuration = -1L;
        stopAndRemovePlayers();
    }

    /**
     * Only models flagged playing or loading are released and removed. A prepared model that has
     * not started yet is neither, so it stays in the list.
     */
    private final void stopAndRemovePlayers() {
        // Iterates over a copy so that removing from mediaPlayers inside the loop does not throw
        // ConcurrentModificationException.
        for (AsyncMediaPlayerModel mediaPlayer : CollectionsKt.toMutableList(mediaPlayers)) {
            if (mediaPlayer.isPlaying() || mediaPlayer.isLoading()) {
                Log.d(
                        "AsyncMediaPlayer",
                        "Removing and stopping mediaPlayer: " + mediaPlayer
                );
                stopAndReleasePlayer(mediaPlayer);
                mediaPlayers.remove(mediaPlayer);
            }
        }
    }

    /**
     * Sets the status to ERROR. Once that happens, QueueCheckTask stops re-triggering this until
     * some other path sets PLAYING or PAUSED again (a user's stop, with no player, stays STOPPED).
     */
    private final void resetState() {
        lastPosition = -1L;
        lastTotalDuration = -1L;
        // Turns off track-list, radio-list, artist and visualizer updates, but requests refreshes
        // of the track details, both progress bars and the play/pause controls.
        MediaPlayerState.INSTANCE.setShouldUpdateTracksListUI(false);
        MediaPlayerState.INSTANCE.setShouldUpdateRadioStationListUI(false);
        MediaPlayerState.INSTANCE.setShouldUpdateTrackDetailsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortTrackDetailsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateLoadingTrackProgressBarUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortLoadingTrackProgressBarUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdatePlayPauseControlsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateArtistInfo(false);
        MediaPlayerState.INSTANCE.setShouldUpdateVisualizer(false);
        MediaPlayerState.INSTANCE.setMediaPlayerStatus(MediaPlayerStatus.ERROR);
    }

    /**
     * Called from the STATE_READY callback. Unlike resetState it turns every UI update flag on,
     * including artist info and the visualizer.
     */
    private final void setPlayingState() {
        MediaPlayerState.INSTANCE.setMediaPlayerStatus(MediaPlayerStatus.PLAYING);
        MediaPlayerState.INSTANCE.setShouldUpdateTracksListUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateRadioStationListUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateTrackDetailsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortTrackDetailsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateLoadingTrackProgressBarUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortLoadingTrackProgressBarUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdatePlayPauseControlsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateArtistInfo(true);
        MediaPlayerState.INSTANCE.setShouldUpdateVisualizer(true);
    }

    /**
     * Called on STATE_BUFFERING. isRadio picks the playing type, which in turn decides whether
     * handleTrackProgress or checkOnlineStreamStuck acts on the current model.
     */
    private final void setPreparingState(boolean isRadio) {
        MediaPlayerState.INSTANCE.setMediaPlayerStatus(MediaPlayerStatus.PREPARING_TO_START);
        MediaPlayerState.INSTANCE.setCurrentPlayingType(
                isRadio
                        ? MediaPlayerPlayingType.ONLINE_RADIO_PLAYING
                        : MediaPlayerPlayingType.LOCAL_PLAYING
        );
        // Clearing the user-paused flag lets handleTrackProgress's stopped-player case fire again
        // for the new track.
        MediaPlayerState.INSTANCE.setPlayerPausedFromUser(false);
        MediaPlayerState.INSTANCE.setShouldUpdateLoadingTrackProgressBarUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortTrackDetailsUI(true);
        MediaPlayerState.INSTANCE.setShouldUpdateShortLoadingTrackProgressBarUI(true);
    }

    /**
     * Releases the ExoPlayer through AudioPlayerUtils and detaches it from the model, but leaves
     * the model in mediaPlayers, so callers remove it themselves.
     */
    private final void stopAndReleasePlayer(AsyncMediaPlayerModel asyncMediaPlayerModel) {
        AudioPlayerUtils.helper.release(asyncMediaPlayerModel != null ? asyncMediaPlayerModel.getMediaPlayer() : null);
        if (asyncMediaPlayerModel != null) {
            asyncMediaPlayerModel.setMediaPlayer(null);
        }
    }

    /**
     * Same release, plus removal from mediaPlayers. A null model, as when startNextPlayer found no
     * current one, is passed on to release and remove unchanged.
     */
    private final void releaseAndRemovePlayer(AsyncMediaPlayerModel asyncMediaPlayerModel) {
        AudioPlayerUtils.helper.release(asyncMediaPlayerModel != null ? asyncMediaPlayerModel.getMediaPlayer() : null);
        if (asyncMediaPlayerModel != null) {
            asyncMediaPlayerModel.setMediaPlayer(null);
        }
        mediaPlayers.remove(asyncMediaPlayerModel);
    }

    /**
     * Acts only for local playback with a current track. GoToNextOrStuckSent is checked and then
     * set, so this method requests at most one skip per model.
     */
    private final void handleTrackProgress(final AsyncMediaPlayerModel asyncMediaPlayerModel) {
        try {
            if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.LOCAL_PLAYING &&
                    MediaPlayerState.INSTANCE.getCurrentTrack() != null && asyncMediaPlayerModel != null) {
                final Player mediaPlayer = asyncMediaPlayerModel.getMediaPlayer();
                final boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
                if (isPlaying && !asyncMediaPlayerModel.isGoToNextOrStuckSent()) {
                    // Positions are in milliseconds and divided by 1000 to get seconds. For
                    // example, 178500 of 180000 ms becomes 178.5 of 180 s, which leaves 1.5 s.
                    lastPosition = mediaPlayer.getCurrentPosition();
                    lastTotalDuration = mediaPlayer.getDuration();
                    float position = (float) lastPosition / 1000;
                    float duration = (float) lastTotalDuration / 1000;
                    // With cross-fade on, the skip is sent immediately once 4 s or less remain, so
                    // the fade overlaps the track's tail. For example, 176.5 of 180 s leaves 3.5
                    // s, which is at most 4, so it skips now.
                    if (crossFadeManager.isCrossFadeEnabled(context) && duration - position <= 4) {
                        goToNextTrack(context, false, "CrossFade case where -> trackTotalTime: " + duration + " trackCurrentPosition: " + position);
                    } else if (duration - position <= 1) {
                        goToNextTrack(context, true, "Standard case where -> trackTotalTime: " + duration + " trackCurrentPosition: " + position);
                    } else {
                        // With more time left, the method returns before the flag is set, so later
                        // calls evaluate this model again.
                        return;
                    }

                    asyncMediaPlayerModel.setGoToNextOrStuckSent(true);
                } else if (!isPlaying && !asyncMediaPlayerModel.isLoading() && !asyncMediaPlayerModel.isGoToNextOrStuckSent()
                        && MediaPlayerState.INSTANCE.getMediaPlayerStatus() != MediaPlayerStatus.PAUSED
                        && (!MediaPlayerState.INSTANCE.isPlayerPausedFromUser() &&
                        AudioFocusListener.AudioFocusCompanion.isFocusGranted())) {
                    // The player stopped without being paused (by the user or on a call), it is
                    // not loading, and audio focus is held, so it is treated as finished and the
                    // queue advances.
                    goToNextTrack(context, false, "Special case ...");

                    asyncMediaPlayerModel.setGoToNextOrStuckSent(true);
                }
            }
        } catch (Exception e) {
            // A throw clears the shared position values to -1, the same values stop leaves behind.
            lastPosition = -1;
            lastTotalDuration = -1;
            Log.d("AsyncMediaPlayer", "Something happened on trackProgressListener!", e);
        }
    }

    /**
     * Completion callback given to CrossFader.fadeOut. The faded model stays in mediaPlayers,
     * marked FadeOutProgress, until this releases its player and removes it.
     */
    private final class FadeOutCompletion implements Function0 {
        final AsyncMediaPlayerModel fadingOut;

        FadeOutCompletion(AsyncMediaPlayerModel asyncMediaPlayerModel) {
            this.fadingOut = asyncMediaPlayerModel;
        }

        public final void onFadeOutCompleted() {
            releaseAndRemovePlayer(this.fadingOut);
        }

        @Override
        public Object invoke() {
            onFadeOutCompleted();
            return Unit.INSTANCE;
        }
    }

    private final class QueueCheckTask implements Function0 {
        QueueCheckTask() {
        }

        @Override
        public final Boolean invoke() {
            // Status still reports PLAYING or PAUSED but no model remains, so resetState corrects
            // it to ERROR. After that, this condition no longer holds on later calls.
            if (mediaPlayers.isEmpty() &&
                    (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING ||
                            MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PAUSED)) {
                resetState();
            }
            logDebugState();
            return true;
        }
    }

    private final class ProgressTask implements Function0 {
        ProgressTask() {
        }

        /**
         * Order matters here. Failed and timed-out models go first, then a prepared model is
         * started, and only then is the current model searched, so the progress checks see a
         * player started during this same call.
         */
        public final void checkProgress() {
            cleanUpPlayers();
            startNextPlayer();
            AsyncMediaPlayerModel currentModel = null;
            Iterator<AsyncMediaPlayerModel> it = mediaPlayers.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AsyncMediaPlayerModel model = it.next();
                // Fading-out models are skipped, so during a cross-fade the incoming model is the
                // one checked. The search takes the first match in list (insertion) order.
                if (model.isPlaying() && !model.isFadeOutProgress()) {
                    currentModel = model;
                    break;
                }
            }
            // Both calls accept null. handleTrackProgress acts only for LOCAL_PLAYING and
            // checkOnlineStreamStuck only for ONLINE_RADIO_PLAYING.
            handleTrackProgress(currentModel);
            checkOnlineStreamStuck(currentModel);
        }

        @Override
        public Object invoke() {
            checkProgress();
            return Unit.INSTANCE;
        }
    }

    /**
     * Two passes. The first drops errored models that are no longer loading. Models marked by
     * PlayerEventListener have both loading and errors set, so they skip the first pass and wait
     * for the timeout in the second.
     */
    private final void cleanUpPlayers() {
        List<AsyncMediaPlayerModel> erroredPlayers = new ArrayList<>();
        // Copied before iterating, because the second loop removes from mediaPlayers.
        for (AsyncMediaPlayerModel mediaPlayer : CollectionsKt.toMutableList(mediaPlayers)) {
            if (!mediaPlayer.isLoading() && mediaPlayer.getHasErrors()) {
                erroredPlayers.add(mediaPlayer);
            }
        }
        Iterator<AsyncMediaPlayerModel> it = erroredPlayers.iterator();
        while (it.hasNext()) {
            AsyncMediaPlayerModel erroredPlayer = it.next();
            Log.d("AsyncMediaPlayer", "Removing mediaPlayer: " + erroredPlayer + " as it has errors!");
            stopAndReleasePlayer(erroredPlayer);
            mediaPlayers.remove(erroredPlayer);
        }
        long currentTimeMillis = System.currentTimeMillis();
        Iterator<AsyncMediaPlayerModel> it2 = CollectionsKt.toMutableList(mediaPlayers).iterator();
        boolean timedOutRemoved = false;
        while (it2.hasNext()) {
            AsyncMediaPlayerModel mediaPlayer = it2.next();
            if (mediaPlayer.isLoading() || mediaPlayer.getHasErrors()) {
                // Both ages must reach 30000 ms. For example, a model created 40 s ago whose last
                // buffering update was 10 s ago stays. Each STATE_BUFFERING refreshes
                // UpdateStateTime, which restarts that count.
                if (currentTimeMillis - mediaPlayer.getCreationTime() >= timeoutSeconds * 1000 &&
                        currentTimeMillis - mediaPlayer.getUpdateStateTime() >= timeoutSeconds * 1000) {
                    Log.d("AsyncMediaPlayer", "Stopping and releasing mediaPlayer: " + mediaPlayer + " as is loading but it timed out!");
                    stopAndReleasePlayer(mediaPlayer);
                    mediaPlayers.remove(mediaPlayer);
                    timedOutRemoved = true;
                }
            }
        }
        // Only a timeout removal sets the ERROR status; removals in the first pass do not.
        if (timedOutRemoved) {
            resetState();
        }
    }

    /**
     * Each player's media source factory gets its own LoadErrorPolicy instance.
     */
    private final LoadErrorHandlingPolicy createLoadErrorPolicy() {
        return new LoadErrorPolicy();
    }

    /**
     * Skips only when TracksListGenerator has a non-empty sorted list; otherwise it just logs.
     * withDelay posts the skip 1000 ms later, while the other path sends skipToNext at once
     * through the media controller, if one exists.
     */
    private final void goToNextTrack(Context context, boolean withDelay, String reason) {
        Log.d("AsyncMediaPlayer", "TrackProgress goToNextTrack reason: " + reason);
        ArrayList<Track> sortedTracks = TracksListGenerator.getSortedTracks();
        if (sortedTracks != null && sortedTracks.size() > 0) {
            if (withDelay) {
                // The Handler is bound to the main looper, so the delayed skip runs on the main
                // thread whichever thread called this.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        skipToNextTrack();
                    }
                }, 1000L);
            } else {
                MediaControllerCompat mediaController = MediaBrowserManager.Companion.getController();
                MediaControllerCompat.TransportControls transportControls;
                if (mediaController != null && (transportControls = mediaController.getTransportControls()) != null) {
                    transportControls.skipToNext();
                }
            }
        } else {
            Log.d("AsyncMediaPlayer", context.getString(R.string.emptyFilterError));
        }
    }

    /**
     * Used by the delayed path. It does nothing when there is no controller or no transport
     * controls.
     */
    private static final void skipToNextTrack() {
        MediaControllerCompat mediaControllerCompat = MediaBrowserManager.Companion.getController();
        MediaControllerCompat.TransportControls transportControls;
        if (mediaControllerCompat != null && (transportControls = mediaControllerCompat.getTransportControls()) != null) {
            transportControls.skipToNext();
        }
    }

    /**
     * fadingOutModel may be null or have no player; then only the fade-in runs. Setting
     * FadeOutProgress first hides the old model from getCurrentPlayer and from the current-model
     * searches while it fades.
     */
    private final void crossFade(final AsyncMediaPlayerModel fadingOutModel, AsyncMediaPlayerModel fadingInModel) {
        if ((fadingOutModel != null ? fadingOutModel.getMediaPlayer() : null) != null) {
            fadingOutModel.setFadeOutProgress(true);
            ExoPlayer fadingOutPlayer = fadingOutModel.getMediaPlayer();
            crossFadeManager.fadeOut(context,
                    fadingOutPlayer,
                    new FadeOutCompletion(fadingOutModel));
        }
        // FadeInCompletion clears this flag when the fade-in ends.
        fadingInModel.setFadeInProgress(true);
        ExoPlayer fadingInPlayer = fadingInModel.getMediaPlayer();
        // A model without a player throws here, inside startNextPlayer's try, so no fade-in starts.
        Objects.requireNonNull(fadingInPlayer);
        crossFadeManager.fadeIn(context,
                fadingInPlayer,
                new FadeInCompletion(fadingInModel));
    }

    /**
     * Uses the stream URL if the track has one, otherwise a file URI from getPath. The player is
     * not prepared here; playTrack adds its model first and then calls prepare.
     */
    private final ExoPlayer createPlayer(final Track track) {
        final boolean isStream = track.getStreamUrl() != null;
        // Every media source from this factory retries failed loads under LoadErrorPolicy.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context)
                .setDataSourceFactory(new DefaultDataSource.Factory(context))
                .setLoadErrorHandlingPolicy(createLoadErrorPolicy());

        final ExoPlayer audioPlayer = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        // Each callback finds its model by matching this player's audio session id in the shared
        // list. If the model was already removed, only the global state changes.
        audioPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                String stateMessage;
                if (playbackState == Player.STATE_IDLE) {
                    stateMessage = "onPlaybackStateChanged: STATE_IDLE";
                } else if (playbackState == Player.STATE_BUFFERING) {
                    Log.i("AsyncMediaPlayer", "onPlaybackStateChanged: STATE_BUFFERING");
                    // Buffering sets the global status to PREPARING_TO_START. The model is marked
                    // loading, not prepared, and error-free, and its refreshed UpdateStateTime
                    // restarts cleanUpPlayers' timeout.
                    setPreparingState(isStream);
                    AsyncMediaPlayerModel bufferingModel = null;
                    Iterator<AsyncMediaPlayerModel> it = getMediaPlayers().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        AsyncMediaPlayerModel next = it.next();
                        if (next.getAudioSessionId() == audioPlayer.getAudioSessionId()) {
                            bufferingModel = next;
                            break;
                        }
                    }
                    if (bufferingModel != null) {
                        bufferingModel.setPrepared(false);
                        bufferingModel.setLoading(true);
                        bufferingModel.setHasErrors(false);
                        bufferingModel.setUpdateStateTime(System.currentTimeMillis());
                    }
                    // Returns here, and after READY, skip the log at the end; only IDLE and ENDED
                    // reach it.
                    return;
                } else if (playbackState == Player.STATE_READY) {
                    Log.i("AsyncMediaPlayer", "onPlaybackStateChanged: STATE_READY");
                    // For radio, the stuck-check baseline restarts at 0, so the first position
                    // after readiness is not compared with an earlier stream's position.
                    if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                        lastPositionSeconds = 0.0F;
                    }
                    setPlayingState();
                    AsyncMediaPlayerModel readyModel = null;
                    Iterator<AsyncMediaPlayerModel> it2 = getMediaPlayers().iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        AsyncMediaPlayerModel next2 = it2.next();
                        if (next2.getAudioSessionId() == audioPlayer.getAudioSessionId()) {
                            readyModel = next2;
                            break;
                        }
                    }

                    // Prepared and not loading is exactly what startNextPlayer looks for, provided
                    // the model is not yet playing.
                    if (readyModel != null) {
                        readyModel.setPrepared(true);
                        readyModel.setLoading(false);
                        readyModel.setHasErrors(false);
                    }
                    return;
                } else if (playbackState == Player.STATE_ENDED) {
                    stateMessage = "onPlaybackStateChanged: STATE_ENDED";
                } else {
                    return;
                }
                Log.i("AsyncMediaPlayer", stateMessage);
            }
        });
        // Playback errors are handled in PlayerEventListener, which marks the model not prepared,
        // loading and errored.
        audioPlayer.addListener(new PlayerEventListener(audioPlayer));
        if (isStream) {
            String streamUrl = track.getStreamUrl();
            MediaItem mediaItem = MediaItem.fromUri(streamUrl);
            audioPlayer.setMediaItem(mediaItem);
            MetadataFetcher.Companion.resetMetadata(track.getStreamUrl());
        } else {
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(track.getPath())));
            audioPlayer.setMediaItem(mediaItem);
        }
        return audioPlayer;
    }

    private final void logDebugState() {
        if (debugEnabled) {
            Log.d("AsyncMediaPlayer", "MediaPlayerState.mediaPlayerStatus: " + MediaPlayerState.INSTANCE.getMediaPlayerStatus());
            Log.d("AsyncMediaPlayer", "queueMediaPlayers: " + mediaPlayers.size());
            Log.d("AsyncMediaPlayer", "------------------------------------------");
            Iterator<AsyncMediaPlayerModel> it = mediaPlayers.iterator();
            while (it.hasNext()) {
                AsyncMediaPlayerModel mediaPlayer = it.next();
                Log.d("AsyncMediaPlayer", "mediaPlayer: " + mediaPlayer);
            }
            Log.d("AsyncMediaPlayer", "##########################################");
            Log.d("AsyncMediaPlayer", "------------------------------------------");
        }
    }

    /**
     * Runs only for radio with a current track and a player, and never while PAUSED.
     */
    private final void checkOnlineStreamStuck(AsyncMediaPlayerModel asyncMediaPlayerModel) {
        if (MediaPlayerState.INSTANCE.getCurrentPlayingType() == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING &&
                MediaPlayerState.INSTANCE.getCurrentTrack() != null && (asyncMediaPlayerModel != null ? asyncMediaPlayerModel.getMediaPlayer() : null) != null &&
                MediaPlayerState.INSTANCE.getMediaPlayerStatus() != MediaPlayerStatus.PAUSED) {
            try {
                Player mediaPlayer = asyncMediaPlayerModel.getMediaPlayer();
                long position = mediaPlayer.getCurrentPosition();
                // A zero position, for a stream not yet started, returns early without updating
                // lastPositionSeconds.
                if ((int) position == 0) {
                    return;
                }
                float positionSeconds = position / 1000.0f;
                // The stream counts as stuck when its position has not advanced since the last check.
                boolean isStuck = lastPositionSeconds == positionSeconds || positionSeconds <= lastPositionSeconds;
                lastPosition = position;
                // A stream has no duration, so lastTotalDuration is -1 while lastPosition follows
                // the stream.
                lastTotalDuration = -1L;
                lastPositionSeconds = positionSeconds;

                // The restart happens only while PLAYING, so not during PREPARING_TO_START
                // buffering. All playing and loading players are stopped, then the session's play
                // custom action is sent with the current track in the bundle.
                if (isStuck && MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PLAYING) {
                    Log.d("AsyncMediaPlayer", "Restarting the stream!");
                    asyncMediaPlayerModel.setGoToNextOrStuckSent(true);
                    stopAndRemovePlayers();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("track", MediaPlayerState.INSTANCE.getCurrentTrack());
                    MediaControllerCompat mediaController = MediaBrowserManager.Companion.getController();
                    MediaControllerCompat.TransportControls transportControls;
                    if (mediaController != null && (transportControls = mediaController.getTransportControls()) != null) {
                        transportControls.sendCustomAction(MediaSessionController.getPlayAction(), bundle);
                    }
                }
            } catch (Exception e) {
                lastPosition = -1;
                lastTotalDuration = -1;
                Log.d("AsyncMediaPlayer", "Something happened on onlineStreamMediaPlayerStuckListener!", e);
            }
        }

    }

    /**
     * Starts the first prepared, non-playing model, or does nothing if there is none. The first
     * playing, non-fading model found is the one it replaces.
     */
    private final void startNextPlayer() {
        AsyncMediaPlayerModel nextModel = null;
        try {
            Iterator<AsyncMediaPlayerModel> it = mediaPlayers.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AsyncMediaPlayerModel model = it.next();
                if (model.isPrepared() && !model.isPlaying()) {
                    nextModel = model;
                    break;
                }
            }
            if (nextModel == null) {
                return;
            }
            AsyncMediaPlayerModel currentModel = null;
            Iterator<AsyncMediaPlayerModel> it2 = mediaPlayers.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                AsyncMediaPlayerModel model = it2.next();
                if (model.isPlaying() && !model.isFadeOutProgress()) {
                    currentModel = model;
                    break;
                }
            }
            // Radio has no cross-fade: the current player is released right away and the stuck
            // baseline restarts at 0.
            if (nextModel.isRadio()) {
                MediaPlayerState.INSTANCE.setCurrentPlayingType(MediaPlayerPlayingType.ONLINE_RADIO_PLAYING);

                releaseAndRemovePlayer(currentModel);
                Player radioPlayer = nextModel.getMediaPlayer();
                if (radioPlayer != null) {
                    radioPlayer.play();
                }
                lastPositionSeconds = 0f;
                AppLogger.instance.logRadioStation(nextModel.getTrack().getTitle());
            } else {
                MediaPlayerState.INSTANCE.setCurrentPlayingType(MediaPlayerPlayingType.LOCAL_PLAYING);
                boolean isCrossFadeEnabled = crossFadeManager.isCrossFadeEnabled(context);
                // With cross-fade, the new player gets setVolume(0f) before it starts, and the old one
                // goes to crossFade instead of being released.
                if (isCrossFadeEnabled) {
                    Player mutedPlayer = nextModel.getMediaPlayer();
                    if (mutedPlayer != null) {
                        mutedPlayer.setVolume(0f);
                    }
                }
                Player localPlayer = nextModel.getMediaPlayer();
                if (localPlayer != null) {
                    localPlayer.play();
                }
                // Without cross-fade, the old player is released immediately after the new one
                // starts.
                if (isCrossFadeEnabled) {
                    crossFade(currentModel, nextModel);
                } else {
                    releaseAndRemovePlayer(currentModel);
                }
                // Only local tracks are written to history and to the played-tracks database;
                // radio is logged by station title only.
                PlayedHistoryState.INSTANCE.setTrackToHistory(nextModel.getTrack(),
                        nextModel.isPlayingFromHistory());

                localDatabase.addPlayedTrack(nextModel.getTrack());
                AppLogger.instance.logArtist(nextModel.getTrack().getArtist());
            }

            // Marked playing before the check below, so later calls never pick this model again,
            // even when the check sets ERROR.
            nextModel.setPlaying(true);
            Player startedPlayer = nextModel.getMediaPlayer();
            // Asks ExoPlayer right after play(). If it reports playing, the equalizer preset is
            // attached; otherwise resetState sets ERROR.
            boolean isNewlyStartedMediaPlayerPlaying = startedPlayer != null && startedPlayer.isPlaying();
            Log.d("AsyncMediaPlayer", "isNewlyStartedMediaPlayerPlaying: " + isNewlyStartedMediaPlayerPlaying);
            if (isNewlyStartedMediaPlayerPlaying) {
                ExoPlayer playingPlayer = nextModel.getMediaPlayer();
                EqualizerControls.PresetLoader.attachWithDelay(context, playingPlayer, 0);
            } else {
                resetState();
            }
        } catch (Exception e) {
            resetState();
            Log.d("AsyncMediaPlayer", "Something went to shits while trying to play mediaPlayer!", e);
        }
    }

    /**
     * Records the current track first. If a queued, non-playing model already holds an equal
     * track, nothing else happens. Otherwise a new player is prepared, and startNextPlayer starts
     * it once STATE_READY marks it prepared.
     */
    public final void playTrack(Track track, boolean isPlayingFromHistory) {
        MediaPlayerState.INSTANCE.setCurrentTrack(track);
        boolean skipPlayAfterCheck = false;
        if (!mediaPlayers.isEmpty()) {
            Iterator<AsyncMediaPlayerModel> it = mediaPlayers.iterator();
            while (it.hasNext()) {
                AsyncMediaPlayerModel queuedModel = it.next();
                // Duplicates are decided by Track.equals. A playing model with the same track does
                // not block, so a track can be queued again while it plays.
                if (queuedModel.getTrack().equals(track) &&
                        !queuedModel.isPlaying()) {
                    skipPlayAfterCheck = true;
                    break;
                }
            }
        }

        if (!skipPlayAfterCheck) {
            // Loading models are dropped in favour of the new request. Prepared-but-unstarted
            // models and the playing one stay, so a playing local track can still cross-fade into
            // the new one.
            List<AsyncMediaPlayerModel> loadingPlayers = new ArrayList<>();
            for (AsyncMediaPlayerModel mediaPlayer : CollectionsKt.toMutableList(mediaPlayers)) {
                if (mediaPlayer.isLoading()) {
                    loadingPlayers.add(mediaPlayer);
                }
            }
            Iterator<AsyncMediaPlayerModel> it2 = loadingPlayers.iterator();
            while (it2.hasNext()) {
                AsyncMediaPlayerModel loadingPlayer = it2.next();
                Log.d("AsyncMediaPlayer", "Removing and stopping loading mediaPlayer: " + loadingPlayer);
                stopAndReleasePlayer(loadingPlayer);
                mediaPlayers.remove(loadingPlayer);
            }
            try {
                List<AsyncMediaPlayerModel> playingRadioPlayers = new ArrayList<>();
                for (AsyncMediaPlayerModel mediaPlayer : mediaPlayers) {
                    if (mediaPlayer.isRadio() && mediaPlayer.isPlaying()) {
                        playingRadioPlayers.add(mediaPlayer);
                    }
                }
                // Radio never overlaps with anything: leaving a playing radio, or starting any
                // stream, first clears all playing and loading players.
                if (!playingRadioPlayers.isEmpty() || track.getStreamUrl() != null) {
                    stopAndRemovePlayers();
                }

                ExoPlayer player = createPlayer(track);

                int audioSessionId = player.getAudioSessionId();
                long currentTimeMillis = System.currentTimeMillis();
                // Creation and update times both start now. They feed cleanUpPlayers' 30 s timeout
                // and isActionAllowed's 2 s window.
                AsyncMediaPlayerModel model = new AsyncMediaPlayerModel(
                        audioSessionId, currentTimeMillis, System.currentTimeMillis(), player, track,
                        false, false, true, false, isPlayingFromHistory, track.getStreamUrl() != null,
                        false, false, false
                );
                // Added before player.prepare() so any state callback after that call can find it by
                // audio session id.
                mediaPlayers.add(model);
                Log.d("AsyncMediaPlayer", "Preparing track: " + track.getTitle());

                player.prepare();
            } catch (Exception e2) {
                // Failures are only logged; if createPlayer throws, no model is added.
                Log.d("AsyncMediaPlayer", "General exception!", e2);
            }
        } else {
            Log.d("AsyncMediaPlayer", "Skipping play as such track is already in queue!");
        }
    }

    public static final long getLastTotalDuration() {
        return lastTotalDuration;
    }

    public static final long getLastPosition() {
        return lastPosition;
    }

    /**
     * Returns the live list itself, so callers iterate and see the same list this class modifies.
     */
    public static final ArrayList<AsyncMediaPlayerModel> getMediaPlayers() {
        return mediaPlayers;
    }

    /**
     * This value is overwritten by the next handleTrackProgress or checkOnlineStreamStuck run that
     * gets a position.
     */
    public static final void setLastPosition(long position) {
        lastPosition = position;
    }

    /**
     * The constructor is private, so the companion field is the only instance.
     */
    public static final class Companion {
        public final long getLastTotalDurationValue() {
            return getLastTotalDuration();
        }

        public final long getLastPositionValue() {
            return getLastPosition();
        }

        /**
         * With more than one model, sortWith is given CreationTimeComparator, so the first playing,
         * non-fading model is picked in that order. Returns null when none is playing.
         */
        public final ExoPlayer getCurrentPlayer() {
            // Sorting a copy leaves mediaPlayers in insertion order. Newest first: for example,
            // models created at 1000 ms and 5000 ms are tried 5000 first.
            List<AsyncMediaPlayerModel> playingMediaPlayers = CollectionsKt.toMutableList(getMediaPlayers());
            if (playingMediaPlayers.size() > 1) {
                CollectionsKt.sortWith(playingMediaPlayers, new CreationTimeComparator());
            }
            Iterator<AsyncMediaPlayerModel> it = playingMediaPlayers.iterator();
            AsyncMediaPlayerModel playingModel = null;
            while (it.hasNext()) {
                AsyncMediaPlayerModel nextModel = it.next();
                if (nextModel.isPlaying() && !nextModel.isFadeOutProgress()) {
                    playingModel = nextModel;
                    break;
                }
            }
            return playingModel != null ? playingModel.getMediaPlayer() : null;
        }

        public final void setTrackPosition(long position) {
            setLastPosition(position);
        }

        // Rejects a command while any player was created less than two seconds ago.
        public final boolean isActionAllowed(String commandString) {
            long currentTimeMillis = System.currentTimeMillis();
            boolean canQueue = true;
            // An empty list always allows the command.
            if (!getMediaPlayers().isEmpty()) {
                Iterator<AsyncMediaPlayerModel> it = getMediaPlayers().iterator();
                while (it.hasNext()) {
                    // For example, a player created 1500 ms ago gives 1500, which is at most 2000,
                    // so the command is dropped; at 2001 ms it would be allowed.
                    if (currentTimeMillis - it.next().getCreationTime() <= 2000L) {
                        canQueue = false;
                        break;
                    }
                }
            }
            if (!canQueue) {
                Log.d("AsyncMediaPlayer", "Queueing track way too fast, dropping command: " + commandString);
            }
            return canQueue;
        }

        private Companion() {
        }
    }
}
