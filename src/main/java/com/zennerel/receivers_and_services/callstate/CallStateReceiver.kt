/*
 * Turns the system phone-state broadcast into one of three app broadcasts whose action is an enum
 * name, and holds three receivers that pause or resume playback for them. Ringing maps to
 * INCOMING, off-hook to OUTGOING and idle to ENDED. The incoming and outgoing receivers pause only
 * when a player exists and is playing, and they set the shared MediaPlayerState flag first. The
 * ended receiver resumes only while that flag is set and clears it, so a pause the user made
 * before the call is left alone.
 */
package com.zennerel.receivers_and_services.callstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import app.externalaudio.ManageMediaPlayers
import app.mediabrowser.MediaBrowserManager
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.model.CallStateReceiverEnum

class CallStateReceiver : BroadcastReceiver() {
    /**
     * Only broadcasts with this action are mapped. Any other action is ignored in onReceive.
     */
    private val action = TelephonyManager.ACTION_PHONE_STATE_CHANGED

    /**
     * Reacts to the OUTGOING action sent on off-hook, which covers both dialing and an answered
     * call. Its logic is the same as incomingReceiver.
     */
    val outgoingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ManageMediaPlayers.companion.currentPlayer != null) {
                if (ManageMediaPlayers.companion.currentPlayer!!.isPlaying) {
                    // The flag is set before the pause action, so endedReceiver can tell that this
                    // pause came from a call and may resume it.
                    MediaPlayerState.pausedFromCallStateReceiver = true
                    // When no controller is available, the safe calls skip the pause but the flag
                    // stays set.
                    MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getAutoPauseAction(), null)
                }
            }
        }
    }

    val incomingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ManageMediaPlayers.companion.currentPlayer != null) {
                if (ManageMediaPlayers.companion.currentPlayer!!.isPlaying) {
                    MediaPlayerState.pausedFromCallStateReceiver = true
                    MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getAutoPauseAction(), null)
                }
            }
        }
    }

    val endedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Requiring the flag keeps playback that was paused by the user before the call from
            // being resumed.
            if (ManageMediaPlayers.companion.currentPlayer != null && MediaPlayerState.pausedFromCallStateReceiver) {
                // The flag is cleared before resuming, so a later idle broadcast doesn't send a
                // second resume.
                MediaPlayerState.pausedFromCallStateReceiver = false
                MediaBrowserManager.getController()?.transportControls?.sendCustomAction(MediaSessionController.getResumeAction(), null)

            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == action) {
            // The three checks exclude each other, since the extra can equal at most one state
            // constant.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING) {
                // Intent(String) sets the action to the enum name, so a listener must filter on
                // exactly "INCOMING", "OUTGOING" or "ENDED".
                context.sendBroadcast(Intent(CallStateReceiverEnum.INCOMING.name))
            }
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                context.sendBroadcast(Intent(CallStateReceiverEnum.OUTGOING.name))
            }
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_IDLE) {
                context.sendBroadcast(Intent(CallStateReceiverEnum.ENDED.name))
            }
        }
    }
}
