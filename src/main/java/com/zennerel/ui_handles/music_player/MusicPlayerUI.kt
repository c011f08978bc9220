/*
 * Holds the control modules of the music player screen and manages their lifetime. Each init
 * method builds one or two modules from the views and context the caller passes in, stores each in
 * its nullable field and calls its initiate() straight away. Calling an init method again replaces
 * the reference held in that field. onDestroy tears down whichever modules exist and clears their
 * fields, so modules never initialised are skipped and a second onDestroy does nothing. onStop
 * does nothing.
 */
package com.zennerel.ui_handles.music_player

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.zennerel.ui_handles.music_player.modules.AdditionalFeaturesControls
import com.zennerel.ui_handles.music_player.modules.PlayControls
import com.zennerel.ui_handles.music_player.modules.ProgressBarTrackControl
import com.zennerel.ui_handles.music_player.modules.ProgressBarVolumeControl
import com.zennerel.ui_handles.music_player.modules.TrackDetailsControls
import com.zennerel.ui_handles.music_player.modules.VisualizerControls

/**
 * The stored context is not used by the init methods; each takes its own context argument, and
 * that argument is what the modules receive.
 */
class MusicPlayerUI(val context: Context) {

    private val tag = "MusicPlayerUI"
    /**
     * Each module field stays null until its init method runs and goes back to null in onDestroy;
     * the null checks in onDestroy rely on this.
     */
    private var playControls: PlayControls? = null
    private var additionalFeaturesControls: AdditionalFeaturesControls? = null
    private var progressBarTrackControl: ProgressBarTrackControl? = null
    private var progressBarVolumeControl: ProgressBarVolumeControl? = null
    private var trackDetailsControls: TrackDetailsControls? = null
    private var visualizerControls: VisualizerControls? = null

    fun initPlayControls(context: Context, previous: ImageButton, playPause: ImageButton, next: ImageButton, playMode: ImageButton, keepDeviceAwake: ImageButton) {
        playControls = PlayControls(context, previous, playPause, next, playMode, keepDeviceAwake)
        playControls!!.initiate()
    }

    fun initAdditionalFeaturesControls(context: Context, artistDetails: ImageButton, recordScreen: ImageButton) {
        additionalFeaturesControls = AdditionalFeaturesControls(context, artistDetails, recordScreen)
        additionalFeaturesControls!!.initiate()
    }

    /**
     * One call sets up both progress modules, track first and then volume; the nullable views and
     * context are handed to the module constructors unchanged.
     */
    fun initProgressBarControls(context: Context?, volumeBar: SeekBar?, trackProgressBar: SeekBar?, trackProgressTextView: TextView?) {
        progressBarTrackControl = ProgressBarTrackControl(context, trackProgressBar, trackProgressTextView)
        progressBarTrackControl!!.initiate()

        progressBarVolumeControl = ProgressBarVolumeControl(context, volumeBar)
        progressBarVolumeControl!!.initiate()
    }

    fun initTrackDetailsControls(context: Context?, nowPlayingTitle: TextView, playlistName: TextView, artistName: TextView, albumName: TextView, currentTrackImageView: ImageView, loadingTrackProgressBar: ProgressBar) {
        trackDetailsControls = TrackDetailsControls(context, nowPlayingTitle, playlistName, artistName, albumName, currentTrackImageView, loadingTrackProgressBar)
        trackDetailsControls!!.initiate()
    }

    fun initVisualizerControls(context: Context?, waveFormLayout: LinearLayout?) {
        visualizerControls = VisualizerControls(context, waveFormLayout)
        visualizerControls!!.initiate()
    }

    /**
     * Modules are destroyed in this order: play, track progress, volume, track details,
     * visualizer, additional features. Each is destroyed only if it exists and is then set to
     * null, so a repeated call is a no-op.
     */
    fun onDestroy() {
        if (playControls != null) {
            playControls!!.onDestroy()
            playControls = null
        }
        if (progressBarTrackControl != null) {
            progressBarTrackControl!!.onDestroy()
            progressBarTrackControl = null
        }
        if (progressBarVolumeControl != null) {
            progressBarVolumeControl!!.onDestroy()
            progressBarVolumeControl = null
        }
        if (trackDetailsControls != null) {
            trackDetailsControls!!.onDestroy()
            trackDetailsControls = null
        }
        if (visualizerControls != null) {
            visualizerControls!!.onDestroy()
            visualizerControls = null
        }
        if (additionalFeaturesControls != null) {
            additionalFeaturesControls!!.onDestroy()
            additionalFeaturesControls = null
        }
    }

    /**
     * Empty, so stopping the screen leaves every module running and referenced.
     */
    fun onStop() {}
}
