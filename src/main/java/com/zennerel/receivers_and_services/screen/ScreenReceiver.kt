/*
 * Receives screen on/off broadcasts and, only when the screen-off pause setting is enabled, pauses
 * playback through the media controller as the screen turns off, recording screen state in a
 * companion flag that setScreenOn can also set.
 */
package com.zennerel.receivers_and_services.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.mediabrowser.MediaBrowserManager
import com.zennerel.common.Commons

class ScreenReceiver : BroadcastReceiver() {

    companion object {

        private var screenOn: Boolean = true

        fun setScreenOn(value: Boolean) {
            screenOn = value
        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // Returning here also leaves screenOn unchanged while the setting is off.
        if (context == null || !Commons.isScreenOffPauseEnabled(context))
            return
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            screenOn = false
            Log.d("ScreenReceiver", "ScreenReceiver - screen is turning off!")
            // Both calls are skipped when no controller is available.
            MediaBrowserManager.getController()?.transportControls?.pause()
        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            screenOn = true
        }
    }
}
