/*
 * Builds the ongoing media-style notification shown while a track or online radio plays, plus an
 * idle variant for when nothing is loaded. Both builders derive the same channel id from the
 * package and app name, make sure the channel exists, and then apply the same flags and a content
 * intent that opens the player activity. Each action button gets a PendingIntent that sends a
 * media key code, as the intent action, to the media service. The track builder chooses its title
 * and text by radio mode and station name, and its play or pause button by playing state. The
 * companion helper clears the notifications.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.image.ImageManager
import com.zennerel.common.Commons
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.media_session.MediaBrowserService
import com.zennerel.model.Track
import com.zennerel.music_player.R

class MediaNotificationBuilder {
    companion object {
        /**
         * Cancels every notification this app has posted, not only the player one.
         */
        fun cancelNotification(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            notificationManager.cancel(666)
        }
    }

    /**
     * Channels exist only from Android O. On older versions this does nothing and the builder
     * ignores the channel id. Creating a channel whose id already exists adds no duplicate, so
     * this runs on every build.
     */
    private fun createChannel(context: Context, channelId: String){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW)
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            notificationChannel.description = "musicholeplayer-playing"
            notificationChannel.lightColor = Color.RED
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
    private fun createMediaButtonIntent(context: Context, action: String): PendingIntent {
        // The action is the media key code of the button
        val intent = Intent(context, MediaBrowserService::class.java)
        intent.action = action
        // Every button uses request code 1 and the same service class. Because the actions differ,
        // the system keeps a separate PendingIntent for each button instead of merging them.
        return PendingIntent.getService(context, 1, intent, Commons.getFlagUpdateCurrent())
    }
    private fun createContentIntent(context: Context): PendingIntent {
        // Uses the launcher's action and category, so a tap on the notification opens
        // PlayMusicActivity as a launcher start would.
        val intent = Intent(context, PlayMusicActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        return PendingIntent.getActivity(context, 1, intent, Commons.getFlagUpdateCurrent())
    }
    fun buildTrackNotification(context: Context,
                                   mMediaSessionToken: MediaSessionCompat.Token,
                                   currentTrack: Track,
                                   isPlaying: Boolean, isOnlineRadio: Boolean,
                                   bitmap: Bitmap?,
                                   radioName: String?): Notification {
        // For example, package "a.b" and app name "Player" give "a.b-Player-playing".
        // buildIdleNotification derives the same id, so both builders share one channel.
        val channelId = context.packageName+"-"+context.getString(R.string.app_name)+"-playing"
        createChannel(context, channelId)

        var currentTitle: String?
        var currentArtist: String?

        if (isOnlineRadio){

            // With a station name, the station becomes the title and the text becomes "<online
            // radio label> ~ <track title>". For example, "Jazz FM" with stream title "Song" gives
            // the title "Jazz FM" and the text "<label> ~ Song".
            if (radioName != null){
                currentTitle = radioName
                currentArtist = (context.getString(R.string.onlineRadioStation)
                        + " ~ "
                        + (currentTrack.title ?: context.getString(R.string.not_available)))
            }else{
                // Without a station name, the stream title moves up to the title and the text is
                // only the online radio label.
                currentTitle = currentTrack.title ?: context.getString(R.string.not_available)
                currentArtist = context.getString(R.string.onlineRadioStation)
            }
        }else{
            // For local tracks, a missing title or artist is replaced by the not-available string.
            currentTitle = currentTrack.title ?: context.getString(R.string.not_available)
            currentArtist = currentTrack.artist ?: context.getString(R.string.not_available)
        }
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        // Because it is ongoing and auto-cancel is off, the notification stays until code cancels
        // it. Only-alert-once keeps repeated updates for each track change from alerting again.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(createContentIntent(context))
            .setSound(null)
            .setShowWhen(false)
            .setWhen(0L)
            .setPriority(Notification.PRIORITY_MAX)
        // Action order matters: the compact-view indices refer to positions in the order actions
        // are added. For radio, 0 is play or pause and 1 is stop.
        if (isOnlineRadio){
            if (isPlaying){
                builder.addAction(NotificationCompat.Action(R.drawable.outline_pause_white_36dp,
                    "pause", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PAUSE.toString())))
            }else{
                builder.addAction(NotificationCompat.Action(R.drawable.outline_play_arrow_white_36dp,
                    "play", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY.toString())))
            }
            builder.addAction(NotificationCompat.Action(R.drawable.outline_clear_white_36dp,
                "stop", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_STOP.toString())))
            // Linking the media session token lets the system tie these controls to the session's
            // playback state and metadata.
            builder.setStyle(MediaStyle()
                .setShowActionsInCompactView(*intArrayOf(0, 1))
                .setMediaSession(mMediaSessionToken))
        }else{
            // For tracks, the order is 0 previous, 1 play or pause, 2 next and 3 stop, and all
            // four indices go to the compact view.
            builder.addAction(NotificationCompat.Action(R.drawable.outline_navigate_before_white_36dp,
                "previous", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS.toString())))
            if (isPlaying){
                builder.addAction(NotificationCompat.Action(R.drawable.outline_pause_white_36dp,
                    "pause", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PAUSE.toString())))
            }else{
                builder.addAction(NotificationCompat.Action(R.drawable.outline_play_arrow_white_36dp,
                    "play", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY.toString())))
            }
            builder.addAction(NotificationCompat.Action(R.drawable.outline_navigate_next_white_36dp,
                "next", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_NEXT.toString())))
            builder.addAction(NotificationCompat.Action(R.drawable.outline_clear_white_36dp,
                "stop", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_STOP.toString())))
            builder.setStyle(MediaStyle()
                .setShowActionsInCompactView(*intArrayOf(0, 1, 2, 3))
                .setMediaSession(mMediaSessionToken))
        }
        builder.setSmallIcon(R.drawable.outline_play_circle_white_48dp)
        // Without cover art, the gray background resource is decoded and passed through
        // ImageManager.resizeBitmap at 1024 by 1024.
        if (bitmap == null){
            val coverImage = BitmapFactory.decodeResource(context.resources, R.drawable.gray_bg)
            builder.setLargeIcon(ImageManager.resizeBitmap(1024, 1024, coverImage))
        }else{
            builder.setLargeIcon(bitmap)
        }
        return builder.build()
    }
    /**
     * The idle notification shows a fixed title, "<tracks> & <online radio>", with a dash as its
     * text. Since nothing is playing, it always offers play rather than pause, alongside previous,
     * next and stop.
     */
    fun buildIdleNotification(context: Context,
                                   mMediaSessionToken: MediaSessionCompat.Token): Notification {
        val channelId = context.packageName+"-"+context.getString(R.string.app_name)+"-playing"
        createChannel(context, channelId)
        val currentTitle = context.getString(R.string.tracks) + " & " + context.getString(R.string.onlineRadio)
        val currentArtist = "-"
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(createContentIntent(context))
            .setSound(null)
            .setShowWhen(false)
            .setWhen(0L)
            .setPriority(Notification.PRIORITY_MAX)
            .addAction(NotificationCompat.Action(R.drawable.outline_navigate_before_white_36dp,
                "previous", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS.toString())))
            .addAction(NotificationCompat.Action(R.drawable.outline_play_arrow_white_36dp,
                "play", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY.toString())))
            .addAction(NotificationCompat.Action(R.drawable.outline_navigate_next_white_36dp,
                "next", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_NEXT.toString())))
            .addAction(NotificationCompat.Action(R.drawable.outline_clear_white_36dp,
                "stop", createMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_STOP.toString())))
            .setStyle(MediaStyle()
                .setShowActionsInCompactView(*intArrayOf(0, 1, 2, 3))
                .setMediaSession(mMediaSessionToken))
        builder.setSmallIcon(R.drawable.outline_play_circle_white_48dp)
            .setLargeIcon(ImageManager.resizeBitmap(512, 512, BitmapFactory.decodeResource(context.resources, R.drawable.gray_bg)))
        return builder.build()
    }
}
