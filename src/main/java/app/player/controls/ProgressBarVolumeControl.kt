/*
 * Binds a SeekBar to the music stream volume, treating progress as a percentage of the stream
 * maximum. bindVolumeBar sets the bar from the current volume and writes user drags back to the
 * stream. syncVolumeBar refreshes the bar's progress from the current volume, and the listener
 * does not change the stream for it.
 */
package app.player.controls

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.widget.SeekBar
import com.zennerel.music_player.R
import app.menu.MenuControls

class ProgressBarVolumeControl(context: Context?, private val volumeProgressBar: SeekBar) {

    private val audioManager: AudioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun setVolume( bar: SeekBar, maxVolume: Int, audioManager: AudioManager ) {

        // Converts percent to stream steps and truncates: with maximum 15, progress 50 gives 7.
        val streamAdjustValue = ((maxVolume * bar.progress) / 100.0f).toInt()

        try {

            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, streamAdjustValue, 0)

        } catch (e: SecurityException) {

            Log.d("ProgressBarVolumeControl", "Failed to set volume, probably cause of DND profile set on the device. SecurityException catch! Error: ", e)
        }
    }

    fun bindVolumeBar() {

        volumeProgressBar.isEnabled = true

        val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Converts the current step to percent: 7 of 15 gives 46.67, shown as 46.
        val currVolume = (100.0f / maxVolume) * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC )

        volumeProgressBar.progress = currVolume.toInt()
        volumeProgressBar.setOnSeekBarChangeListener(

            object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags set the volume, so progress assigned in code never changes
                    // the stream.
                    when(fromUser) {

                        true -> {

                            setVolume( seekBar, maxVolume, audioManager )
                        }

                        false -> {}
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            } )
    }

    companion object VolumeSync {

        /**
         * Updates only when the now-playing menu is selected and the bar exists; context must be
         * an Activity or the cast throws.
         */
        fun syncVolumeBar( context: Context, volumeBarId: Int ) : Unit {

            val menuId : Int? = MenuControls.getSelectedMenuIdValue()
            val volumeBar : SeekBar? = (context as Activity).findViewById( volumeBarId )

            when ( menuId ) {

                R.id.nowPlayingMenu -> {

                    when {

                        volumeBar != null -> {

                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            val currVolume = (100.0f / maxVolume) * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC )
                            volumeBar.progress = currVolume.toInt()
                        }

                        else -> {}
                    }
                }

                else -> {}
            }
        }
    }

    fun release() {}
}
