/*
 * Connects to the app's media browser service and publishes the resulting media controller through
 * companion-object state that every instance shares. connect() builds a MediaBrowserCompat bound
 * to MediaBrowserService, and the connection callback then turns the session token into a
 * MediaControllerCompat, registers it on the Activity and stores it. Each callback outcome clears
 * isConnecting, so a later connect() can start again, while disconnect() resets all shared state.
 */
package app.mediabrowser

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.zennerel.core.media_player.media_session.MediaBrowserService

class MediaBrowserManager(private val context: Context) {
    private val logTag: String = "WexMediaBrowser"
    private val callback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            Log.d(logTag, "MediaBrowserCompat-onConnected!")
            val browserToken: MediaSessionCompat.Token? = MediaBrowserManager.browser?.getSessionToken()
            // A missing token yields a null controller, which is still stored, and the state is
            // still marked connected.
            val mController: MediaControllerCompat? = if (browserToken != null) MediaControllerCompat(this@MediaBrowserManager.context, browserToken) else null
            // The context must be an Activity here, or this cast throws ClassCastException.
            MediaControllerCompat.setMediaController(this@MediaBrowserManager.context as Activity, mController)
            MediaBrowserManager.setController(mController)
            MediaBrowserManager.isConnecting = false
            MediaBrowserManager.setConnected(true)
        }

        override fun onConnectionFailed() {
            Log.d(logTag, "MediaBrowserCompat-onConnectionFailed!")
            MediaBrowserManager.isConnecting = false
            MediaBrowserManager.setConnected(false)
        }

        override fun onConnectionSuspended() {
            Log.d(logTag, "MediaBrowserCompat-onConnectionSuspended!")
            MediaBrowserManager.isConnecting = false
            MediaBrowserManager.setConnected(false)
        }
    }

    fun getContext(): Context {
        return context
    }

    // An already connected browser is dropped and a new one is created.
    fun connect() {
        // Skipped while isConnecting is true, so a pending connection is not torn down.
        if ((browser?.isConnected() == true) && !isConnecting) {
            disconnect()
        }

        // Example: a second connect() before the callback fires finds a browser, not connected,
        // with isConnecting true, so nothing new is created.
        if (browser == null || ((browser?.isConnected() == false) && !isConnecting)) {
            Log.d(logTag, "Creating MediaBrowserCompat!")
            isConnecting = true
            browser = MediaBrowserCompat(this.context, ComponentName(this.context, MediaBrowserService::class.java), callback, null)
            browser?.connect()
        }
    }

    fun disconnect() {
        Log.d(logTag, "Disconnect MediaBrowserCompat!")
        browser?.disconnect()
        browser = null
        controller = null
        isConnecting = false
        isConnected = false
    }

    /**
     * These fields are static, so every instance reads and replaces the same browser and
     * controller.
     */
    companion object {
        private var isConnecting = false
        private var isConnected = false
        private var browser: MediaBrowserCompat? = null
        private var controller : MediaControllerCompat? = null

        fun getController(): MediaControllerCompat? {
            return controller
        }

        fun isConnected(): Boolean {
            return isConnected
        }

        fun setConnected(connected: Boolean) {
            isConnected = connected
        }

        fun setController(mediaController: MediaControllerCompat?) {
            controller = mediaController
        }
    }
}
