/*
 * Links a seek bar to the music stream volume through AudioManager, using a 0–100 percentage
 * scale. initiate sets the bar from the current volume and installs a listener that writes the
 * bar's position back as a volume level. The companion method does only the reading half, for a
 * bar looked up by id in an Activity, so that bar can be refreshed after the volume changes
 * elsewhere.
 */
package com.zennerel.ui_handles.music_player.modules

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.widget.SeekBar

class ProgressBarVolumeControl(context: Context?, private val volumeProgressBar: SeekBar?) {

    companion object {
        private const val tag = "VolumeControl"

        fun updateVolumeProgressBar(context: Context, resIdForVolumeProgressBar: Int) {
            val audioManager: AudioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxRingerVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Expressed as a percentage of the maximum: with max 15 and current 6, 100 / 15 * 6 =
            // 40.
            val volumeProgressBarPercentage =
                100.0f / maxRingerVolume * currentRingerVolume

            var volumeSeekBar: SeekBar? = null
            // If the context is not an Activity, or the id does not resolve to a SeekBar, the cast
            // throws. The error is logged and the bar is left unchanged.
            try {
                volumeSeekBar = (context as Activity).findViewById<View>(resIdForVolumeProgressBar) as SeekBar
            } catch (_: Exception){
                Log.d(tag, "Error while findViewById for volumeProgressBar!")
            }

            volumeSeekBar?.progress = volumeProgressBarPercentage.toInt()

        }
    }

    /**
     * Resolved at construction, so a null context throws here rather than in initiate.
     */
    private val audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun initiate() {
        this.setupVolumeProgressBar(volumeProgressBar!!)
    }

    private fun setupVolumeProgressBar(volumeProgressBar: SeekBar) {
        volumeProgressBar.isEnabled = true
        // Read once and captured by the listener, which uses it for every later conversion from
        // progress to volume.
        val maxRingerVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        val currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val volumeProgressBarPercentage =
            100.0f / maxRingerVolume * currentRingerVolume

        volumeProgressBar.progress = volumeProgressBarPercentage.toInt()

        volumeProgressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    changeVolumeFollowingProgressBar(seekBar, maxRingerVolume, audioManager)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changeVolumeFollowingProgressBar(seekBar, maxRingerVolume, audioManager)
            }
        })
    }

    private fun changeVolumeFollowingProgressBar(
        seekBar: SeekBar,
        maxRingerVolume: Int,
        audioManager: AudioManager
    ) {
        // Truncates toward zero: a max of 15 at progress 50 gives 7.5, which becomes 7.
        val volumeLevel = (maxRingerVolume * seekBar.progress / 100.0f).toInt()

        try {
            // Flags 0 means no system volume UI is shown. A SecurityException, which the log
            // message links to Do Not Disturb, is logged and the volume stays as it was.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, volumeLevel.toInt(), 0
            )
        } catch (e: SecurityException) {
            Log.d(
                tag,
                "Failed to set volume, probably cause of DND profile set on the device. SecurityException catch! Error: ",
                e
            )
        }
    }

    fun onDestroy() {}
}
