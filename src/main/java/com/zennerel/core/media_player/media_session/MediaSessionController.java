/*
 * Wires a MediaSessionCompat's transport callbacks to a WexMediaPlayer. Most callbacks drive the
 * player and then publish the resulting playback state through MediaSessionNotifier, reading the
 * current track and status from the shared MediaPlayerState singleton. Skip and start requests
 * first need audio focus and a per-action permission check from ManageMediaPlayers. Starting or
 * resuming activates the session and registers a receiver for the audio-becoming-noisy broadcast,
 * while stop and release abandon focus and unregister it. Custom actions are matched against
 * string constants that callers reach through the static Actions instance.
 */
package com.zennerel.core.media_player.media_session;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import app.externalaudio.ManageMediaPlayers;
import app.mediabrowser.WexMediaPlayer;
import app.notification.NoisyReceiver;

import com.zennerel.core.media_player.models.MediaPlayerState;
import com.zennerel.core.media_player.models.MediaPlayerStatus;
import com.zennerel.model.Track;

import java.io.Serializable;

public final class MediaSessionController {

    /**
     * Lets callers read the custom action names through an instance; each getter delegates to the
     * matching static getter below.
     */
    public static final Actions actions = new Actions();
    /**
     * The custom action names are compared in onCustomAction with the action string a controller
     * sends.
     */
    private static String playAction = "wex.media.play";
    private static String autoPauseAction = "wex.media.auto_pause";
    private static String resumeAction = "wex.media.resume";
    private final IntentFilter noisyFilter;
    private final NoisyReceiver noisyReceiver;
    private final String tag;
    private final Context context;
    private final MediaBrowserService service;
    private final MediaSessionCompat mediaSession;
    private final WexMediaPlayer player;
    private final MediaSessionCompat.Callback callback;

    /**
     * Focus is requested before skipping or starting a track and abandoned in onStop and release.
     */
    private AudioFocusListener audioFocus;

    private long position;

    public MediaSessionController(
            Context context,
            MediaBrowserService mediaBrowserService,
            MediaSessionCompat mediaSession,
            WexMediaPlayer wexMediaPlayer
    ) {

        this.tag = "MediaSessionCallback";
        this.audioFocus = new AudioFocusListener(context);
        // Matches the system broadcast sent when audio output is about to become noisy, such as
        // headphones being unplugged; the receiver is registered only on the start and resume
        // paths.
        this.noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.noisyReceiver = new NoisyReceiver();
        // The callbacks read the player and service fields when they run, not here, so those
        // fields are already set by the time the session invokes any callback after construction.
        this.callback = new MediaSessionCompat.Callback() {

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                // The && short-circuits, so if focus is refused the action check is skipped and
                // nothing happens; if focus is granted but the action is refused, focus stays held
                // while the track does not change.
                if (audioFocus.requestFocusIfNeeded() && ManageMediaPlayers.companion.isActionAllowed("onSkipToPrevious")) {
                    player.previous();
                    MediaSessionNotifier.Companion.updatePlaybackState(
                            context,
                            mediaSession,
                            service,
                            MediaPlayerState.INSTANCE.getCurrentTrack(),
                            PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                            true
                    );
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                // Teardown runs in a set order: deactivate the session, release focus and the
                // noisy receiver, stop the player, publish STATE_STOPPED, then stop the service
                // and remove its foreground notification (true removes it).
                mediaSession.setActive(false);
                audioFocus.abandonFocus();
                unregisterNoisyReceiver();
                player.stop();
                MediaSessionNotifier.Companion.updatePlaybackState(context,
                        mediaSession,
                        service,
                        MediaPlayerState.INSTANCE.getCurrentTrack(),
                        PlaybackStateCompat.STATE_STOPPED,
                        false
                );
                service.stopSelf();
                service.stopForeground(true);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
                // Calling equals on the constant keeps a null action from throwing; any action
                // that matches none of the three names is ignored.
                if (actions.getPlayAction().equals(action)) {
                    startTrack(extras);
                } else if (actions.getAutoPauseAction().equals(action)) {
                    // Unlike onPause, this passes false, so the pause is not marked as the user's.
                    doPause(false);
                } else if (actions.getResumeAction().equals(action)) {
                    resumeFromPause();
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                player.fastForward();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // From API 33 the typed getParcelableExtra overload is used, and older versions
                // fall back to the untyped one; either may return null when the intent has no key
                // event.
                KeyEvent event = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class)
                        : mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                handleMediaKey(event);

                // The seek keys are handled above, so they skip the default button handling (which
                // would seek a second time); the other keys keep it.
                boolean isSeekKey = event != null && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND);
                // For fast-forward and rewind this returns true without calling super; for other
                // keys, or a null event, the default handling decides the result.
                return isSeekKey || super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                super.onPause();
                doPause(true);
            }

            @Override
            public void onPlay() {
                super.onPlay();

                // When the player has never been initialised, play starts playback by skipping to
                // the next track instead of resuming.
                if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.NOT_INIT) {
                    MediaSessionCompat mediaSessionCompat = MediaBrowserService.SessionCompanion.getMediaSession();
                    if (mediaSessionCompat != null) {
                        mediaSessionCompat.setActive(true);
                    }
                    MediaSessionCompat currentSession = MediaBrowserService.SessionCompanion.getMediaSession();
                    MediaControllerCompat controller =
                            currentSession != null
                                    ? currentSession.getController()
                                    : null;

                    // skipToNext goes back through this session, so it reaches onSkipToNext below,
                    // which does the focus request, the action check and player.next().
                    controller.getTransportControls().skipToNext();
                } else {
                    resumeFromPause();
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();
                player.rewind();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);

                // The outer field is named explicitly because the parameter shadows it.
                MediaSessionController.this.position = position;
                player.seekTo(position);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                if (audioFocus.requestFocusIfNeeded() && ManageMediaPlayers.companion.isActionAllowed("onSkipToNext")) {
                    player.next();
                    MediaSessionNotifier.Companion.updatePlaybackState(context,
                            mediaSession,
                            service,
                            MediaPlayerState.INSTANCE.getCurrentTrack(),
                            PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                            true
                    );
                }
            }
        };

        this.context = context;
        this.service = mediaBrowserService;
        this.mediaSession = mediaSession;
        this.player = wexMediaPlayer;
    }

    public static final String getAutoPauseAction() {
        return autoPauseAction;
    }

    public static final String getPlayAction() {
        return playAction;
    }

    public static final String getResumeAction() {
        return resumeAction;
    }

    /**
     * Fast-forward and rewind act on key down and publish progress on key up, using the last
     * position reported by ManageMediaPlayers. Holding a key sends repeated down events, so each
     * repeat steps the player again. Other keys and null events fall through every check, and any
     * exception is logged rather than thrown.
     */
    private void handleMediaKey(KeyEvent event) {
        try {

            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                player.fastForward();
            }

            if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                MediaSessionNotifier.Companion.updateProgress(MediaBrowserService.SessionCompanion.getMediaSession(),
                        MediaPlayerState.INSTANCE.getCurrentTrack(),
                        ManageMediaPlayers.companion.getLastPositionValue()
                );
            }

            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                player.rewind();
            }

            if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                MediaSessionNotifier.Companion.updateProgress(MediaBrowserService.SessionCompanion.getMediaSession(),
                        MediaPlayerState.INSTANCE.getCurrentTrack(),
                        ManageMediaPlayers.companion.getLastPositionValue()
                );
            }

        } catch (Exception e) {
            Log.d(tag, "Something went wrong with handleForwardRewindKeys!");
        }
    }

    /**
     * STATE_PAUSED is always published after the player call, whatever shouldNotify is; the flag
     * is only passed on to player.pause.
     */
    private void doPause(boolean shouldNotify) {
        player.pause(shouldNotify);
        MediaSessionNotifier.Companion.updatePlaybackState(context,
                mediaSession,
                service,
                MediaPlayerState.INSTANCE.getCurrentTrack(),
                PlaybackStateCompat.STATE_PAUSED,
                false
        );
    }

    /**
     * The track comes from the "track" extra. If the extras are null or the key is missing, the
     * current track becomes null and playTrack receives null, and a value that is not a Track
     * makes the cast throw ClassCastException. The session is activated and the noisy receiver
     * registered before playback begins.
     */
    private void startTrack(Bundle extras) {
        if (audioFocus.requestFocusIfNeeded() && ManageMediaPlayers.companion.isActionAllowed("playTrack")) {
            mediaSession.setActive(true);
            registerNoisyReceiver();
            Serializable serializable = null;
            if (extras != null) {
                serializable = extras.getSerializable("track");
            }

            MediaPlayerState.INSTANCE.setCurrentTrack((Track) serializable);
            player.playTrack(MediaPlayerState.INSTANCE.getCurrentTrack(), false);
            MediaSessionNotifier.Companion.updatePlaybackState(context,
                    mediaSession,
                    service,
                    MediaPlayerState.INSTANCE.getCurrentTrack(),
                    PlaybackStateCompat.STATE_PLAYING,
                    true
            );
        }
    }

    /**
     * Any exception from registration is logged and swallowed, so the start and resume paths still
     * continue to playback.
     */
    private void registerNoisyReceiver() {
        try {
            context.registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception e) {
            Log.d(tag, "NoisyAudioStreamReceiver already registered!", e);
        }
    }

    /**
     * This only acts when the status is PAUSED; in any other status it does nothing, so play while
     * already playing changes nothing.
     */
    private void resumeFromPause() {
        if (MediaPlayerState.INSTANCE.getMediaPlayerStatus() == MediaPlayerStatus.PAUSED) {
            mediaSession.setActive(true);
            registerNoisyReceiver();
            player.resume();
            MediaSessionNotifier.Companion.updatePlaybackState(context,
                    mediaSession,
                    service,
                    MediaPlayerState.INSTANCE.getCurrentTrack(),
                    PlaybackStateCompat.STATE_PLAYING,
                    false
            );
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * catching it lets both onStop and release call this in any order.
     */
    private void unregisterNoisyReceiver() {
        try {
            context.unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            Log.d(tag, "NoisyAudioStreamReceiver already unregistered!", e);
        }
    }

    /**
     * Clears the notifier's jobs and gives up the noisy receiver and audio focus; it neither stops
     * the player nor deactivates the session.
     */
    public final void release() {
        MediaSessionNotifier.Companion.clearJobs();
        unregisterNoisyReceiver();
        audioFocus.abandonFocus();
    }

    public final Context getContext() {

        return this.context;
    }

    public final MediaSessionCompat.Callback getCallback() {

        return this.callback;
    }

    public final MediaBrowserService getService() {

        return this.service;
    }

    public final MediaSessionCompat getMediaSession() {

        return this.mediaSession;
    }

    public final WexMediaPlayer getWexMediaPlayer() {

        return this.player;
    }

    /**
     * With the constructor private, the static actions field holds the only instance.
     */
    public static final class Actions {

        private Actions() {

        }

        public final String getAutoPauseAction() {
            return MediaSessionController.getAutoPauseAction();
        }

        public final String getPlayAction() {
            return MediaSessionController.getPlayAction();
        }

        public final String getResumeAction() {
            return MediaSessionController.getResumeAction();
        }

    }

}
