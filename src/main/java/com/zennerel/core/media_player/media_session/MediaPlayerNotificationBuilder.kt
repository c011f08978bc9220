/*
 * Builds the ongoing media-playback notification for the current track and hands it to a
 * keep-alive service, which shows it in the foreground. buildAndStartNotificationService creates
 * the channel and assembles the text, transport actions and MediaStyle through commonBuilder. It
 * then starts an asynchronous artwork load and stores the built notification in the companion
 * field before starting the service, which reads that field in onStartCommand. When the artwork
 * arrives, the same builder is rebuilt and posted again under MEDIA_PLAYER_NOTIFICATION_ID, so the
 * artwork replaces the notification the service already shows.
 */
package com.zennerel.core.media_player.media_session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.file_path.FilePath
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.zennerel.model.Track

class MediaPlayerNotificationBuilder {

    private val tag = "MediaPlayerNotification"

    fun buildAndStartNotificationService(
        context: Context,
        mMediaSessionCompat: MediaSessionCompat,
        currentTrack: Track?,
        isPlaying: Boolean,
        isStream: Boolean
    ) {
        // The channel id joins the package name, the app name and "-playing" with hyphens, and the
        // same string is passed to the builder, so the notification always targets the channel
        // created just below.
        val channelName = context.packageName + "-" + context.getString(R.string.app_name) + "-playing"
        createNotificationChannel(context, channelName)
        val notificationBuilder = commonBuilder(
            context,
            channelName,
            mMediaSessionCompat,
            currentTrack,
            isPlaying,
            isStream
        )
        // The non-null assertion makes a null playlist list throw here, before any notification is
        // stored or the service started.
        val playlistLoaderFiltered = WexPlaylistLoader.getFolderPlaylists()!!
        val notificationBuilderWithImage = getAndSetImageForCurrentTrack(
            context,
            notificationBuilder,
            currentTrack,
            playlistLoaderFiltered
        )
        // This must be assigned before startService, because the keep-alive service reads it in
        // onStartCommand. At this point the notification still carries the default large icon,
        // since the artwork callback only fires later.
        notificationToShowFromKeepAliveService = notificationBuilderWithImage.build()
        context.startService(
            Intent(
                context,
                MediaPlayerNotificationKeepAliveService::class.java
            )
        )
    }

    /**
     * The title falls back to the not_available string when there is no track. For streams the
     * artist line always shows the onlineRadio string; otherwise it shows the track's artist or
     * not_available.
     */
    private fun commonBuilder(
        context: Context,
        channelName: String,
        mMediaSessionCompat: MediaSessionCompat,
        currentTrack: Track?,
        isPlaying: Boolean,
        isStream: Boolean
    ): NotificationCompat.Builder {
        val title = currentTrack?.title ?: context.getString(R.string.not_available)
        val artist = when (isStream) {
            true -> context.getString(R.string.onlineRadio)
            false -> currentTrack?.artist ?: context.getString(R.string.not_available)
        }
        Log.d(tag, "Creating notification for: $title")
        val builder = NotificationCompat.Builder(context, channelName)
            .setContentTitle(title)
            .setContentText(artist)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setSmallIcon(R.drawable.outline_play_circle_white_48dp)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(getPlayMusicActivityIntent(context))
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(0)
            .setSound(null) // No sound ever for media notifications
        // These are positions in the list of added actions shown in the compact view, so they must
        // stay in step with how many actions each branch adds.
        var indices = intArrayOf()
        // Action intents carry the media key codes as strings
        if (isStream) {
            // A stream gets only two actions, play or pause chosen by isPlaying and then stop,
            // with no previous or next.
            if (isPlaying) builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_pause_white_36dp,
                    "pause",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "127"
                    )
                )
            )
            else builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_play_arrow_white_36dp,
                    "play",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "126"
                    )
                )
            )
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_clear_white_36dp,
                    "stop",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "86"
                    )
                )
            )
            // Both stream actions appear in compact view: index 0 is play/pause and index 1 is
            // stop.
            indices = intArrayOf(0, 1)
        } else {
            // A local track gets four actions in the fixed order previous, play/pause, next, stop,
            // so indices 0 to 3 cover them all.
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_navigate_before_white_36dp,
                    "previous",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "88"
                    )
                )
            )
            if (isPlaying) builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_pause_white_36dp,
                    "pause",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "127"
                    )
                )
            )
            else builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_play_arrow_white_36dp,
                    "play",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "126"
                    )
                )
            )
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_navigate_next_white_36dp,
                    "next",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "87"
                    )
                )
            )
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.outline_clear_white_36dp,
                    "stop",
                    MediaSessionUtils.getActionIntent(
                        context,
                        "86"
                    )
                )
            )
            indices = intArrayOf(0, 1, 2, 3)
        }
        // Passing the session token ties the notification's media controls to this
        // MediaSessionCompat.
        builder.setStyle(
            MediaStyle()
                .setShowActionsInCompactView(*indices)
                .setMediaSession(mMediaSessionCompat.sessionToken)
        )
        // The bundled drawable is the default artwork. It stays in place unless
        // getAndSetImageForCurrentTrack loads an image.
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.music_hole_icon
            )
        )
        builder.setSmallIcon(R.drawable.outline_play_circle_white_48dp)
        return builder
    }

    /**
     * The image path comes first from the playlist lookup, then from the track's own image field,
     * and a blank result means no artwork. The builder is returned at once, unchanged. When the
     * image loads later, the callback changes that same builder and posts it directly.
     */
    private fun getAndSetImageForCurrentTrack(
        context: Context,
        notificationBuilder: NotificationCompat.Builder,
        currentTrack: Track?,
        filteredPlaylistLoader: ArrayList<Playlist>
    ): NotificationCompat.Builder {
        var imageToSet: String? = FilePath.findImagePathForTrackInPlaylists(
            context,
            currentTrack,
            filteredPlaylistLoader
        )
        // For example, if the playlist lookup gives "" and track.image is "cover.jpg", "cover.jpg"
        // is used. If both are blank, the result is "" and no load starts.
        if (imageToSet.isBlank()) imageToSet = currentTrack?.image.takeIf { !it.isNullOrBlank() } ?: ""
        if (!imageToSet.isNullOrBlank()) {
            Log.d(tag, "Notification-imageToSet: $imageToSet")
            ImageManager.imageLoaderWithCallback(
                context,
                imageToSet
            ) { loadedBitmap ->
                notificationBuilder.setLargeIcon(loadedBitmap)
                notificationBuilder.setSmallIcon(R.drawable.outline_play_circle_white_48dp)
                with(NotificationManagerCompat.from(context)) {
                    // This uses the same id the keep-alive service passes to startForeground, so
                    // it updates the foreground notification in place instead of adding a second
                    // one.
                    notify(MEDIA_PLAYER_NOTIFICATION_ID, notificationBuilder.build())
                }
            }
        }
        return notificationBuilder
    }

    /**
     * This runs on every notification update. Creating a channel with an id that already exists
     * does not make a duplicate. IMPORTANCE_LOW keeps the channel silent.
     */
    private fun createNotificationChannel(context: Context, channelName: String) {
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelName, name, importance)
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            channel.description = NOTIFICATION_CHANNEL_DESC
            channel.setLightColor(Color.RED)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    // Opens PlayMusicActivity when the user taps the notification
    private fun getPlayMusicActivityIntent(context: Context): PendingIntent {
        val intent = Intent(context, PlayMusicActivity::class.java)
        intent.action = ACTION_MAIN
        intent.addCategory(CATEGORY_LAUNCHER)
        // The fixed REQUEST_CODE and identical intent mean every rebuild refers to the same
        // PendingIntent. How that PendingIntent is updated depends on the flags returned by
        // Commons.getFlagUpdateCurrent.
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            intent,
            Commons.getFlagUpdateCurrent()
        )
    }

    companion object {

        /**
         * This process-wide handoff is shared with the keep-alive service. It is null until the
         * first build, and each build overwrites it.
         */
        var notificationToShowFromKeepAliveService: Notification? = null

        const val REQUEST_CODE = 1
        private const val NOTIFICATION_CHANNEL_DESC = "musicholeplayer-playing"
        /**
         * Both startForeground and the artwork notify use this id, so they address one
         * notification.
         */
        const val MEDIA_PLAYER_NOTIFICATION_ID = 666
        private const val ACTION_MAIN = Intent.ACTION_MAIN
        private const val CATEGORY_LAUNCHER = Intent.CATEGORY_LAUNCHER
    }
}
