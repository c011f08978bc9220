/*
 * Keeps a track seek bar and its time label in step with the shared media player, and lets the
 * user seek by dragging the bar. After initiate, a runnable on a main-looper handler reads
 * MediaPlayerState once a second and writes the elapsed and total time to the views. The seek
 * listener works the other way, turning the bar's position into a seekTo call on the same player.
 * Neither side holds player state here; both read the global MediaPlayerState. onDestroy must be
 * called to stop the loop, because the runnable reposts itself without end.
 */
package com.zennerel.ui_handles.music_player.modules

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.zennerel.activities.R
import com.zennerel.common.formaters.Formatter
import com.zennerel.core.media_player.common.AudioCommons
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus

class ProgressBarTrackControl(
    private val context: Context?,
    private val trackProgressBar: SeekBar?,
    private val trackProgressTextView: TextView?
) {
    private val tag = "ProgressBarControls"
    /**
     * Bound to the main looper so the polling runnable can touch the views. The only thing ever
     * posted here is that runnable, which is what onDestroy clears.
     */
    private val trackProgressHandler = Handler(Looper.getMainLooper())

    fun initiate() {
        // Both views must be non-null by now or the !! throws. A second call would start a second
        // polling loop and replace the seek listener.
        setupTrackProgressBarAndTextView(this.trackProgressBar!!, this.trackProgressTextView!!)
    }

    private fun setupTrackProgressBarAndTextView(
        trackProgressBar: SeekBar,
        trackProgressTextView: TextView
    ) {
        trackProgressBar.isEnabled = true

        //setup interval
        val runnable: Runnable = object : Runnable {
            // Refreshes only while the status is PLAYING and the player also reports playing. When
            // paused, the views keep their last values.
            override fun run() {
                //run only if active in background playing
                if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING && AudioCommons.isMediaPlayerPlaying(
                        MediaPlayerState.mainPlayer
                    )
                ) {
                    try {
                        if (MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.LOCAL_PLAYING) {
                            val mediaPlayerCurrentTrackDuration: Int = MediaPlayerState.mainPlayer!!.duration.toFloat()
                                .toInt()
                            val mediaPlayerCurrentTrackProgress: Int = MediaPlayerState.mainPlayer!!.currentPosition.toFloat()
                                .toInt()

                            // Update TextView and ProgressBar
                            trackProgressTextView.text =
                                "${Formatter.turnSecondsIntoMinSec(mediaPlayerCurrentTrackProgress / 1000f)} - ${Formatter.turnSecondsIntoMinSec(mediaPlayerCurrentTrackDuration / 1000f)}"
                            // Progress is a percentage of the track: 30000 ms into a 120000 ms
                            // track gives 30000 / 120000 * 100 = 25.
                            trackProgressBar.progress =
                                (mediaPlayerCurrentTrackProgress.toFloat() / mediaPlayerCurrentTrackDuration.toFloat() * 100).toInt()
                        } else if (MediaPlayerState.currentPlayingType == MediaPlayerPlayingType.ONLINE_RADIO_PLAYING) {
                            // For radio the duration is not read. The bar stays at 0 and the label
                            // shows only the elapsed time.
                            val mediaPlayerRemainingTrackExistingSeconds: Int = MediaPlayerState.mainPlayer!!.currentPosition.toFloat()
                                .toInt()

                            // Update TextView and ProgressBar
                            trackProgressBar
                                .progress = 0
                            trackProgressTextView.text =
                                Formatter.turnSecondsIntoMinSec(mediaPlayerRemainingTrackExistingSeconds / 1000f)
                        }
                    } catch (e: Exception) {
                        Log.d(
                            tag,
                            "Something happened on trackProgressHandler - progressBar!",
                            e
                        )
                    }
                } else if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED && trackProgressBar.progress != 0) {
                    // This reset runs once after stopping, because the progress != 0 check skips
                    // it on later ticks.
                    trackProgressBar.progress = 0
                    trackProgressTextView.text = context?.getString(R.string.trackProgressText)
                }

                // Reposted outside the try, so a failed read does not end the loop. Only onDestroy
                // stops it.
                trackProgressHandler.postDelayed(this, 1000)
            }
        }
        //start setup interval
        runnable.run()

        trackProgressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Seeks continuously while the user drags, and onStopTrackingTouch seeks once more
                // to the final position.
                if (fromUser)
                    trackProgressBarHandler(seekBar)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                trackProgressBarHandler(seekBar)
            }
        })
    }

    private fun trackProgressBarHandler(seekBar: SeekBar) {
        // Seeking is allowed only while the player is playing a track whose streamUrl is null; in
        // every other case the bar snaps back to 0. currentTrack must be set whenever the player
        // is playing, or the !! throws.
        if (AudioCommons.isMediaPlayerPlaying(MediaPlayerState.mainPlayer)
            && MediaPlayerState.currentTrack!!.streamUrl == null
        ) {
            var mediaPlayerCurrentTrackDuration: Float? = null

            try {
                mediaPlayerCurrentTrackDuration = MediaPlayerState.mainPlayer!!.duration.toFloat()
            } catch (e: Exception) {
                Log.d(
                    tag,
                    "Something happened on trackProgressHandler - progressBar setOnSeekChange!",
                    e
                )
                seekBar.progress = 0
                return
            }

            // The inverse of the display mapping: progress 25 on a 120000 ms track seeks to 25 /
            // 100 * 120000 = 30000 ms.
            val declarePlaceToSeekOnTrack =
                (seekBar.progress.toDouble() / 100 * mediaPlayerCurrentTrackDuration!!.toDouble()).toInt()

            try {
                MediaPlayerState.mainPlayer!!.seekTo(declarePlaceToSeekOnTrack)
            } catch (e: Exception) {
                Log.d(
                    tag,
                    "Something happened on trackProgressHandler - progressBar setOnSeekChange!",
                    e
                )
                seekBar.progress = 0
            }

        } else {
            seekBar.progress = 0
        }
    }

    fun onDestroy() {
        trackProgressHandler.removeCallbacksAndMessages(null)
    }
}
