/*
 * Connects to MediaBrowserService and, once connected, builds a MediaControllerCompat from the
 * session token, attaches it to the activity and publishes it as mediaController. The browser, the
 * controller and the in-progress flag live in the companion, so all instances share one
 * connection. Each callback clears the flag, and disconnect drops the browser so that the next
 * connect builds a new one.
 */
package com.zennerel.core.media_player

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log

import com.zennerel.core.media_player.media_session.MediaBrowserService

/**
 * MediaBrowserCompat is used to create MediaController, which is a high level controller of
 * MediaPlayer and MediaSession.
 */
class WexMediaBrowser(val context: Context) {

    companion object {
        private var isConnectingInProgress: Boolean = false
        private var mediaBrowser: MediaBrowserCompat? = null
        var mediaController: MediaControllerCompat? = null

        fun disconnect() {
            mediaBrowser?.disconnect()
            mediaBrowser = null
            isConnectingInProgress = false
        }
    }

    private val tag = "WexMediaBrowser"

    fun connect() {
        // A new browser is built only when none exists or when it is neither connected nor
        // connecting; for example, a second call while the first is still connecting does nothing.
        if (mediaBrowser == null ||
            (mediaBrowser != null && !mediaBrowser!!.isConnected && !isConnectingInProgress)
        ) {
            Log.d(tag, "Creating MediaBrowserCompat!")
            isConnectingInProgress = true
            mediaBrowser = MediaBrowserCompat(
                context,
                ComponentName(context, MediaBrowserService::class.java),
                connectionCallbacks,
                null
            ) // optional Bundle
            // Connecting is asynchronous, and the outcome arrives in connectionCallbacks.
            mediaBrowser!!.connect()
        }
    }

    private val connectionCallbacks: MediaBrowserCompat.ConnectionCallback =
        object : MediaBrowserCompat.ConnectionCallback() {

            override fun onConnected() {

                // Get the token for the MediaSession
                val token = mediaBrowser?.sessionToken

                // Create a MediaControllerCompat
                val mediaControllerCompat: MediaControllerCompat? =
                    if (token != null) MediaControllerCompat(context, token) else null

                // The context is cast to Activity, so a non-Activity context throws
                // ClassCastException here; when there is no token, null is passed as the
                // controller.
                MediaControllerCompat.setMediaController(
                    context as Activity?,
                    mediaControllerCompat
                )

                mediaController = mediaControllerCompat

                isConnectingInProgress = false
            }

            override fun onConnectionSuspended() {
                Log.d(tag, "MediaBrowserCompat-onConnectionSuspended!")
                isConnectingInProgress = false
            }

            override fun onConnectionFailed() {
                Log.d(tag, "MediaBrowserCompat-onConnectionFailed!")
                isConnectingInProgress = false
            }
        }
}
