/*
 * Hosts the app's media session and WexMediaPlayer inside a foreground media browser service.
 * onCreate builds the player, starts RepeatableTasks, creates the session wired to a
 * MediaSessionController callback, then goes foreground. The player must exist before the session
 * because the controller receives it. onStartCommand goes foreground again and routes either
 * media-button intents or actions that hold a numeric key code to the session's transport
 * controls. Browsing exposes only an empty root. The session sits in the companion so other
 * classes can reach it, and onDestroy or onTaskRemoved tear the player, controller and repeating
 * tasks down.
 */
package com.zennerel.core.media_player.media_session

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.OnDestroyManager
import app.mediabrowser.MediaBrowserManager
import app.mediabrowser.WexMediaPlayer
import misatec.RepeatableTasks

class MediaBrowserService : MediaBrowserServiceCompat()  {

    private val logTag = MediaBrowserService::class.java.simpleName

        /**
         * Created in createMediaSession; it provides the session callback and is released in
         * onDestroy.
         */
        private var sessionController: MediaSessionController? = null
    /**
     * Assigned at the start of onCreate; createMediaSession and onDestroy read it, so nothing may
     * touch it earlier.
     */
    private lateinit var wexMediaPlayer: WexMediaPlayer
    private val mediaButtonAction = Intent.ACTION_MEDIA_BUTTON

    companion object SessionCompanion {

        /**
         * Null until onCreate assigns it; startForegroundWithNotification and onStartCommand read
         * it from here.
         */
        private var mediaSession: MediaSessionCompat? = null

        fun getMediaSession() : MediaSessionCompat? {
            return mediaSession
        }

    }

    /**
     * Goes foreground with the current session notification, or first builds an idle one from the
     * session token when none exists. On Q and later it declares the media-playback service type.
     * It does nothing while the session is null, and any exception is logged rather than thrown,
     * so onCreate and onStartCommand carry on.
     */
    private fun startForegroundWithNotification(action: String) {
        try {
            if (mediaSession != null) {
                val currentNotification = MediaSessionNotifier.notification
                if (currentNotification != null) {
                    Log.d(logTag, "$action -> Showing notification and startForeground service from MediaBrowserService!")
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(666, MediaSessionNotifier.notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    } else {
                        startForeground(666, MediaSessionNotifier.notification)
                    }
                } else {
                    Log.d(logTag, "Notification was null, creating dummy notification!")
                    // Stored back on MediaSessionNotifier so later calls reuse this notification
                    // instead of building another.
                    MediaSessionNotifier.notification =
                        MediaSessionNotifier.notificationBuilder.buildIdleNotification(this, mediaSession!!.sessionToken)
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(666, MediaSessionNotifier.notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    } else {
                        startForeground(666, MediaSessionNotifier.notification)
                    }
                }
            } else {
                Log.d(logTag, "Media session is null, not doing anything!")
            }
        } catch (ex: Exception) {
            Log.e(logTag, "$action -> Error while trying to startForeground service from MediaBrowserService", ex)
        }
    }

    private fun createMediaSession() : MediaSessionCompat {

        val session = MediaSessionCompat(applicationContext, logTag)
        // These flags let the session receive media buttons and transport controls.
        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        // Starts in STATE_NONE at position 0 with speed 1, advertising the listed actions to
        // controllers before anything plays.
        session.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_REWIND
                        or PlaybackStateCompat.ACTION_FAST_FORWARD
                        or PlaybackStateCompat.ACTION_SEEK_TO
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            )
            .setState(PlaybackStateCompat.STATE_NONE, 0, 1f)
            .build())

        // The controller's callback handles session commands, and the published token lets browser
        // clients connect to this session.
        sessionController = MediaSessionController(applicationContext, this, session, wexMediaPlayer)
        session.setCallback(sessionController!!.callback)
        setSessionToken(session.sessionToken)

        return session
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot {
        // Every caller gets the same root whatever its package or uid.
        return MediaBrowserServiceCompat.BrowserRoot("empty_root_id", null)
    }

    override fun onLoadChildren(parentMediaId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // The root id gets a null result and any other id an empty list, so no browsable items are
        // offered.
        val mediaItems = if("empty_root_id" == parentMediaId ) null else emptyList<MediaBrowserCompat.MediaItem>()
        result.sendResult(mediaItems)
    }

    override fun onCreate() {
        Log.d(logTag, "onCreate-MediaBrowserService is created!")
        super.onCreate()

        wexMediaPlayer = WexMediaPlayer(applicationContext)
        // The player's tasks (start, progress, next track) run while the service lives, with or
        // without the player screen.
        RepeatableTasks.start()

        // Set before startForegroundWithNotification, which returns without action while the
        // session is null.
        mediaSession = createMediaSession()
        startForegroundWithNotification("onCreate")
    }

    override fun onDestroy() {
        Log.d(logTag, "MediaBrowserService-onDestroy!")

        // The session is deactivated first, then the player and controller are released and the
        // tasks started in onCreate are stopped.
        mediaSession?.setActive(false)

        wexMediaPlayer.release()
        sessionController?.release()
        RepeatableTasks.stop()

        stopSelf()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWithNotification("onStartCommand")
        // A null intent or action falls back to "0", which parses to key code 0, matches no branch
        // and dispatches nothing.
        when (val action = intent?.action ?: "0") {
            mediaButtonAction -> {
                // MediaButtonReceiver pulls the key event out of the intent and passes it to the
                // session callback.
                MediaButtonReceiver.handleIntent(mediaSession, intent)
            }
            else -> {
                // Other actions are expected to hold a KeyEvent code as text, e.g. "127" parses to
                // KEYCODE_MEDIA_PAUSE.
                val keyCode = action.toInt()
                var controller: MediaControllerCompat? = null
                when (keyCode) {
                    //PAUSE
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        // Pause, play, next and previous activate the session before acting; stop,
                        // fast forward, rewind and the skip keys do not.
                        mediaSession?.setActive(true)
                        controller = mediaSession?.controller
                        controller!!.transportControls.pause()
                    }
                    //PLAY
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        // Once the player has left NOT_INIT, play goes through the browser as the
                        // custom resume action so MediaSessionController handles it. Before that,
                        // the session's own controller is used.
                        val currentState = MediaPlayerState.mediaPlayerStatus
                        if(currentState != MediaPlayerStatus.NOT_INIT) {
                            mediaSession?.setActive(true)
                            MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getResumeAction(), null)
                        } else {
                            mediaSession?.setActive(true)
                            controller = mediaSession?.controller
                            // Before initialisation, play is sent as skipToNext on the session's
                            // own controller rather than a play command.
                            controller!!.transportControls.skipToNext()
                        }
                    }
                    //STOP
                    KeyEvent.KEYCODE_MEDIA_STOP -> {
                        controller = mediaSession?.controller
                        controller!!.transportControls.stop()
                    }
                    //NEXT
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        mediaSession?.setActive(true)
                        controller = mediaSession?.controller
                        controller!!.transportControls.skipToNext()
                    }
                    //PREV
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        mediaSession?.setActive(true)
                        controller = mediaSession?.controller
                        controller!!.transportControls.skipToPrevious()
                    }
                    //FORWARD
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        controller = mediaSession?.controller
                        controller!!.transportControls.fastForward()
                    }
                    //REWIND
                    KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        controller = mediaSession?.controller
                        controller!!.transportControls.rewind()
                    }
                    //SKIP BACKWARD
                    KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                        controller = mediaSession?.controller
                        // Skip backward and skip forward reuse rewind and fastForward, the same as
                        // the rewind and fast-forward keys.
                        controller!!.transportControls.rewind()
                    }
                    //SKIP FORWARD
                    KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
                        controller = mediaSession?.controller
                        controller!!.transportControls.fastForward()
                    }
                }
            }
        }

        // The return value comes from the base service, so restart behaviour is left to it.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(logTag, "MediaBrowserService-onTaskRemoved!")
        // OnDestroyManager tears the app state down before the service stops itself.
        OnDestroyManager.destroyEverything(this)

        // Asks the system to stop the service once OnDestroyManager has run; if it stops,
        // onDestroy releases the player and the session.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

}
