package com.zennerel.common.misc

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.util.Linkify
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zennerel.activities.R
import com.zennerel.common.Commons

class RateSuggestionsAndPrivacyPolicyServices {
    companion object {
        private const val EMAIL_TO: String = "feedback@mail.example"
        private const val EMAIL_SUBJECT: String = "{0} - suggestions"
        private const val MAIL_TO: String = "mailto:"
        private const val PLAY_STORE_APP_URI: String = "market://details?id="
        private const val PLAY_STORE_WEB_URL: String = "https://play.google.com/store/apps/details?id="

        private const val NOTIFICATION_ID: Int = 667
        private const val NOTIFICATION_CHANNEL_DESC = "musicholeplayer-rate"
        private const val STORE_KEY: String = "didRateShowed"
        private const val STORE_VALUE: String = "ratedCounter"

        fun showPrivacyPolicyAndCopyrights(activity: Activity) {
            // Both strings are joined into one message, and Linkify marks the web addresses,
            // emails, phone numbers and map addresses it finds as links.
            val mess: Spannable = SpannableString(activity.getString(R.string.privacyPolicy) + activity.getString(R.string.copyrights))
            Linkify.addLinks(mess, Linkify.ALL)
            val aboutDialog: AlertDialog.Builder = AlertDialog.Builder(activity)
            aboutDialog
                .setMessage(mess)
                .setCancelable(true)
                .setPositiveButton(R.string.ok) {_, _ -> }
            val alert: AlertDialog = aboutDialog.create()
            alert.setTitle(R.string.app_name)
            alert.setIcon(R.drawable.ic_launcher_transparent)
            alert.show()
            // The message view exists only after show(), so this lookup and the text size change
            // must come after it.
            val messageText: TextView = alert.findViewById(android.R.id.message) as TextView
            messageText.textSize = 12f
        }

        fun rateUsToPlayStore(activity: Activity) {
            val appPackageName: String = activity.packageName
            // The store app URI is tried first; if no activity handles it, the same listing opens
            // through the web URL.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_APP_URI + appPackageName)))
            } catch (anfe: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL + appPackageName)))
            }
        }

        fun sendEmailSuggestion(activity: Activity) {
            val emailIntent: Intent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a bare mailto URI limits the handlers to email apps; the
            // recipient and subject are passed as extras.
            emailIntent.data = Uri.parse(MAIL_TO)
            emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(EMAIL_TO))
            val subject: String = activity.getString(R.string.app_name)
            // The {0} placeholder in the subject template is replaced by the app name.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT.replace("{0}", subject))
            activity.startActivity(emailIntent)
        }

        fun createAndShowRatingNotification(context: Context, activity: Activity) {
            // Counter flow: 0 only increments to 1 and shows nothing, 1 shows the notification and
            // increments to 2, and 2 or more returns at once. The notification therefore appears
            // on the second call, and at most once until the counter is cleared.
            var showCounter: Int = 0
            try {
                // Any failure while reading the preferences leaves the counter at 0.
                showCounter = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE).getInt(STORE_VALUE, 0)
            } catch (ignore: Exception) {  }
            if(showCounter < 1) {
                val editor: SharedPreferences.Editor = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE).edit()
                editor.putInt(STORE_VALUE, showCounter + 1)
                editor.apply()
            } else {
                if(showCounter >= 2) {
                    return
                }
                val channelID: String = context.packageName + "-" + context.getString(R.string.app_name) + "-rate"
                createNotificationChannel(context, channelID)
                val appName: String = context.getString(R.string.app_name)
                val title: String = context.getString(R.string.rating_title)
                val secondMsg: String = context.getString(R.string.rating_message)
                // The rating message is a format string whose argument is filled with the app
                // name.
                val msg: String = String.format(secondMsg, appName)
                val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelID)
                mBuilder
                    .setSmallIcon(R.drawable.baseline_star_border_white_24dp)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                val rateIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL + activity.packageName))
                // Tapping the notification opens the web store listing in a new task, clearing any
                // task it would otherwise join.
                rateIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, rateIntent, Commons.getFlagUpdateCurrent())
                mBuilder.setContentIntent(pendingIntent)
                val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build())
                // Written after notify, so the next call reads 2 and returns early.
                val editor: SharedPreferences.Editor = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE).edit()
                editor.putInt(STORE_VALUE, showCounter + 1)
                editor.apply()
            }
        }

        fun clearRateNotificationKeeper(context: Context) {
            val editor: SharedPreferences.Editor = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE).edit()
            editor.putInt(STORE_VALUE, 0)
            editor.apply()
        }

        private fun createNotificationChannel(context: Context, channelID: String) {
            // Channels exist only from API 26; below that, the builder's priority setting applies
            // instead. Calling this again with the same ID keeps the existing channel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: String = context.getString(R.string.app_name)
                val importance: Int = NotificationManager.IMPORTANCE_LOW
                val channel: NotificationChannel = NotificationChannel(channelID, name, importance)
                channel.description = NOTIFICATION_CHANNEL_DESC
                channel.setShowBadge(false)
                val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
