package app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import app.mediabrowser.MediaBrowserManager

/**
 * Registered by MediaSessionController while playing. When the audio output becomes noisy (a
 * headset is unplugged), playback is paused through the media controller. The pause counts as the
 * user's, so nothing resumes it on its own.
 */
class NoisyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            Log.d("NoisyReceiver", "Audio is becoming noisy, pausing!")
            // Skipped when no controller is connected.
            MediaBrowserManager.getController()?.transportControls?.pause()
        }
    }
}
