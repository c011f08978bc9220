package com.zennerel.common

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.WindowManager
import app.playlist.ui.PlaylistControlsUI
import com.zennerel.core.media_player.media_session.MediaBrowserService
import com.zennerel.music_player.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

/**
 * Common methods
 */
internal class Commons {
    companion object {

        private const val tag = "Commons"
        /**
         * One Gson instance is shared by all callers; Gson keeps no per-call state, so reusing it
         * from several threads is allowed.
         */
        val gson = Gson()

        /**
         * Sets a [StrictMode] thread policy that permits everything
         */
        fun initialize() {

            // With permitAll, StrictMode flags nothing on the calling thread, including disk and
            // network access on the main thread.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .permitAll().build()
            )
        }

        /**
         * Runs [f] once the view has been laid out with a non-zero width and height
         * @param f the code run on the measured view
         */
        fun View.afterMeasured(f: View.() -> Unit) {
            // The listener runs on every layout pass and removes itself only after a pass with a
            // non-zero size. So f runs at most once, and never if the view stays zero-sized.
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (measuredHeight > 0 && measuredWidth > 0) {
                            // Removed before f runs, so a layout that f triggers cannot call f a
                            // second time.
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            f()
                        }
                    }

                }
            )
        }

        /**
         * Cancels all show notifications
         * @param context current application context
         */
        fun cancelAllNotifications(context: Context) {

            (context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager).cancelAll()

            (context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager).cancel(666)

            // Stops the media service after its notifications are cleared; this has no effect
            // if the service is not running.
            context
                .stopService(
                    Intent(context, MediaBrowserService::class.java)
                )
        }

        /**
         * Returns FLAG_UPDATE_CURRENT, combined with FLAG_IMMUTABLE from API 23 on
         * usage
         * val intent = PendingIntent.getActivity(context,0, testIntent, Commons.getFlagUpdateCurrent())
         */
        fun getFlagUpdateCurrent(): Int {

            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }

        /**
         * Shows the message in a Snackbar when the context is an Activity
         * @param context the context from where is called
         * @param msg the message shown to the user
         * @param length Toast.LENGTH_SHORT for a short Snackbar, any other value for a long one
         * @param duration when above 0, the time in ms the Snackbar stays, in place of length's
         */
        fun showToast(context: Context, msg: String, length: Int = Toast.LENGTH_SHORT, duration: Int = 0) {
            // A non-Activity context shows nothing, since the Snackbar needs the activity's
            // content view.
            if (context is Activity) {
                if (length == Toast.LENGTH_SHORT) {
                    val snackbar: Snackbar = Snackbar
                        .make(context.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT)
                        .setBackgroundTint(ContextCompat.getColor(context, R.color.application_color))
                        .setTextColor(Color.WHITE)

                    val snackBarView = snackbar.view
                    val textView =
                        snackBarView.findViewById(R.id.snackbar_text) as TextView
                    // Both gravity and, from API 17, textAlignment are set, because a set
                    // textAlignment takes precedence over gravity.
                    textView.gravity = Gravity.CENTER_HORIZONTAL
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }
                    if (duration > 0) snackbar.duration = duration
                    snackbar.show()
                } else {
                    val snackbar: Snackbar = Snackbar
                        .make(context.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                        .setBackgroundTint(ContextCompat.getColor(context, R.color.application_color))
                        .setTextColor(Color.WHITE)

                    val snackBarView = snackbar.view
                    val textView =
                        snackBarView.findViewById(R.id.snackbar_text) as TextView
                    textView.gravity = Gravity.CENTER_HORIZONTAL
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }
                    if (duration > 0) snackbar.duration = duration
                    snackbar.show()
                }
            }
        }

        /**
         * Starts the activity of the intent, with a fade when asked and the context is an Activity
         */
        fun startActivity(context: Context, intent: Intent, needsFadeAnimation: Boolean) {
            context.startActivity(intent)
            if (needsFadeAnimation && context is Activity) {
                context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        /**
         * Closes the screen of the context, which must be an Activity
         */
        fun handleBack(context: Context) {
            (context as Activity).finish()
        }

        /**
         * Closes the playlist builder (the context, an Activity), which is opened from the
         * playlists tab of PlayMusicActivity, so that tab shows again with its list told of the
         * changed playlists; on resume it takes up the pending message
         */
        fun openPlaylistsTab(context: Context) {
            PlaylistControlsUI.refreshListView(null, true, "openPlaylistsTab")
            (context as Activity).finish()
        }

        /**
         * Sets (true) or clears (false) the full screen window flag of the activity
         */
        fun setFullScreen(activity: Activity, fullScreen: Boolean) {
            if (fullScreen) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        /**
         * True on a TV (leanback) device
         */
        fun isTv(context: Context): Boolean {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

        /**
         * True when playback is to pause as the screen turns off (ScreenReceiver). Stored like the
         * LocalStorage flags; no settings switch writes it, so it stays off and music plays on
         * with the screen off.
         */
        fun isScreenOffPauseEnabled(context: Context): Boolean {
            val prefs =
                context.getSharedPreferences("screenOffPauseEnabled", Context.MODE_PRIVATE)
            return prefs.getBoolean("screenOffPauseEnabled", false)
        }

        /**
         * Runtime.gc is only a request; the runtime may ignore it.
         */
        fun callGc() {
            Log.w(tag, "Call GC suggestion!")
            Runtime.getRuntime().gc()
        }
    }
}
