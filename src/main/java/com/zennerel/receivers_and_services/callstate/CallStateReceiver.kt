package com.zennerel.receivers_and_services.callstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.common.AudioCommons
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.model.CallStateReceiverEnum

/**
 * Relays the system PHONE_STATE broadcast as INCOMING, OUTGOING or ENDED broadcasts whose action
 * is the enum name. The three receivers below react to those.
 */
class CallStateReceiver : BroadcastReceiver() {
    private val action = "android.intent.action.PHONE_STATE"

    val outgoingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (MediaPlayerState.mainPlayer != null) {
                if (AudioCommons.isMediaPlayerPlaying(MediaPlayerState.mainPlayer!!)) {
                    // The flag is set before pausing so that ENDED resumes only playback this
                    // receiver paused.
                    MediaPlayerState.pausedFromCallStateReceiver = true
                    WexMediaBrowser.mediaController?.transportControls?.sendCustomAction(MediaSessionCallback.ACTION_AUTOMATIC_PAUSE, null)
                }
            }
        }
    }

    val incomingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (MediaPlayerState.mainPlayer != null) {
                if (AudioCommons.isMediaPlayerPlaying(MediaPlayerState.mainPlayer!!)) {
                    MediaPlayerState.pausedFromCallStateReceiver = true
                    WexMediaBrowser.mediaController?.transportControls?.sendCustomAction(MediaSessionCallback.ACTION_AUTOMATIC_PAUSE, null)
                }
            }
        }
    }

    val endedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Playback resumes only if a call paused it. Clearing the flag first makes a repeated
            // ENDED do nothing.
            if (MediaPlayerState.mainPlayer != null && MediaPlayerState.pausedFromCallStateReceiver) {
                MediaPlayerState.pausedFromCallStateReceiver = false
                WexMediaBrowser.mediaController?.transportControls?.sendCustomAction(MediaSessionCallback.ACTION_RESUME, null)

            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == action) {
            // RINGING maps to INCOMING, OFFHOOK to OUTGOING and IDLE to ENDED. A missing or other
            // state sends nothing.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING) {
                context.sendBroadcast(Intent(CallStateReceiverEnum.INCOMING.name))
            }
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                // OFFHOOK is also reported when a ringing call is answered, so OUTGOING can follow
                // INCOMING for the same call.
                context.sendBroadcast(Intent(CallStateReceiverEnum.OUTGOING.name))
            }
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_IDLE) {
                context.sendBroadcast(Intent(CallStateReceiverEnum.ENDED.name))
            }
        }
    }
}
