/*
 * Drives a waveform visualizer for the current media player from the shared MediaPlayerState.
 * initiate builds the WaveFormVisualizer once, shows it with argument true and starts a
 * main-thread loop. Every second, that loop re-initialises the visualizer with false if the status
 * is PLAYING and shouldUpdateVisualizer is set. onDestroy stops the loop and destroys and drops
 * the visualizer, so a later initiate builds a fresh one.
 */
package com.zennerel.ui_handles.music_player.modules

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.LinearLayout
import com.zennerel.core.media_player.models.MediaPlayerState.mediaPlayerStatus
import com.zennerel.core.media_player.models.MediaPlayerState.shouldUpdateVisualizer
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.views.visualizer.WaveFormVisualizer

class VisualizerControls(
    private val context: Context?,
    private val waveFormLayout: LinearLayout?
) {

    private var waveFormVisualizer: WaveFormVisualizer? = null
    private val tag = "VisualizerControls"
    private val visualizerHandler = Handler(Looper.getMainLooper())


    fun initiate() {
        // Reuses an existing visualizer; context and layout must be non-null when one has to be
        // created.
        if (waveFormVisualizer == null)
            waveFormVisualizer = WaveFormVisualizer(context!!, waveFormLayout!!)
        waveFormVisualizer?.initiateAndShowVisualizerForCurrentMediaPlayer(true)
        loopHandlerForVisualizer()
    }

    private fun loopHandlerForVisualizer() {
        visualizerHandler.apply {
            object : Runnable {
                override fun run() {
                    if (mediaPlayerStatus == MediaPlayerStatus.PLAYING && shouldUpdateVisualizer) {
                        try {
                            waveFormVisualizer!!.initiateAndShowVisualizerForCurrentMediaPlayer(false)
                            // Cleared only after success, so after an exception the flag stays set
                            // and the next tick retries.
                            shouldUpdateVisualizer = false
                        } catch (e: Exception) {
                            Log.d(
                                tag,
                                "Cannot show visualizer, most likely because user lacks permissions!", e
                            )
                        }
                    }
                    postDelayed(this, 1000)
                }
            }.run()
        }
    }

    fun onDestroy() {
        // Callbacks are removed before the visualizer is destroyed and nulled, so no pending tick
        // runs against it.
        visualizerHandler.removeCallbacksAndMessages(null)
        waveFormVisualizer?.destroyVisualizer()
        waveFormVisualizer = null
    }

}
