/*
 * Promotes itself to the foreground with the notification last stored by
 * MediaPlayerNotificationBuilder, and tears the app down when its task is removed. Each
 * startService call from the builder runs onStartCommand again and shows whatever notification was
 * stored most recently.
 */
package com.zennerel.core.media_player.media_session

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.zennerel.core.OnDestroyManager

// Foreground Notification support
class MediaPlayerNotificationKeepAliveService : Service() {

    private var context: Context? = null
    private val tag = "MpKeepAliveService - "

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        this.context = this
        val mediaPlayerNotification = MediaPlayerNotificationBuilder.notificationToShowFromKeepAliveService
        startForeground(MediaPlayerNotificationBuilder.MEDIA_PLAYER_NOTIFICATION_ID, mediaPlayerNotification)
        // If the system kills the process, the service is not recreated until startService is
        // called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(tag, "AppHasBeenKilled-onTaskRemoved!")
        OnDestroyManager.destroyEverything(this)
        stopSelf()
        stopForeground(true)
        super.onTaskRemoved(rootIntent)
    }
}
