/*
 * Builds and posts a high-priority notification that opens a recorded video, and asks the media
 * scanner to index that video file. showRecordedVideoNotification derives a channel id from the
 * package and app name and registers that channel on API 26 and later before building. It then
 * posts under one fixed notification id, so each new recording notification replaces the previous
 * one.
 */
package com.zennerel.core.sceen_recorder.notificaions

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.zennerel.activities.R
import com.zennerel.common.Commons
import java.io.File

class NotificationBuilder(private val context: Context) {
    fun showRecordedVideoNotification(file: File?) {
        // Example: package com.example with app name Player gives the channel id
        // com.example-Player-record, which the builder reuses.
        val id = context.packageName + "-" + context.getString(R.string.app_name) + "-record"
        createNotificationChannel(id)
        val builder = NotificationCompat.Builder(context, id)
        builder.setSmallIcon(android.R.drawable.ic_menu_save)
        builder.setContentText(context.getString(R.string.recordingResults))
        builder.setStyle(NotificationCompat.BigTextStyle())
        builder.setAutoCancel(true)
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
        builder.priority = NotificationCompat.PRIORITY_MAX
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // With a null file the intent is sent with the view action only, carrying no data or MIME
        // type.
        if (file != null) {
            // The file is shared as a content URI from the FileProvider whose authority is the
            // package name plus .fileprovider; getUriForFile throws IllegalArgumentException if
            // that provider does not cover the file's directory.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file), "video/*")
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, Commons.getFlagUpdateCurrent()))
        // Show the notification
        val notificationManager = NotificationManagerCompat.from(context)
        // The constant id means only one recording notification is visible at a time; posting
        // again replaces it.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Re-creating a channel that already exists keeps the settings the user has changed, so
     * calling this before every post keeps the user's choices in place.
     */
    private fun createNotificationChannel(channelId: String) {
        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: CharSequence = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.description = NOTIFICATION_CHANNEL_DESC
            channel.setShowBadge(false)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Passes the file's path string to the media scanner with no MIME type and no completion
     * callback, so this returns before scanning finishes.
     */
    fun addVideoToGallery(file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null, null)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_DESC = "musicholeplayer-record"
        private const val NOTIFICATION_ID = 668
    }
}
