/*
 * Shows the now-playing screen. After the layout is inflated, onViewCreated looks up the track
 * texts, artwork, spinner, three feature buttons, volume bar and waveform layout, then creates and
 * starts four control objects from them. Those controls live in lateinit fields, so onPause and
 * onDestroy, which pause, stop and release them, depend on onViewCreated having run first.
 * onResume only sets the shared MediaPlayerState.shouldUpdateVisualizer flag. View references are
 * cleared in onDestroyView, while the controls are kept until onDestroy.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.music_player.R
import app.player.controls.NowPlayingControl
import app.player.controls.PlayerButtonsControl
import app.player.controls.ProgressBarVolumeControl
import app.player.controls.VisualizerControls
import app.monetization.AdsManager

class NowPlayingFragment  : Fragment() {

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments.
         */
        fun newInstance(): NowPlayingFragment {
            // The Bundle is empty, so arguments is non-null but carries no keys.
            val args = Bundle()

            val fragment = NowPlayingFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val logTag = "NowPlayingFragment"
    /**
     * These nullable view references are set in onViewCreated and nulled in onDestroyView, so they
     * hold views only while the fragment's view exists.
     */
    private var playlistNameText: TextView? = null
    private var artistNameText: TextView? = null
    private var albumNameText: TextView? = null
    private var nowPlayingTitleText: TextView? = null
    private var audioMetadataText: TextView? = null
    private var currentTrackImageView: ImageView? = null
    private var loadingAudioTrackSpinner: ProgressBar? = null
    private var artistClickImageButton: ImageButton? = null
    private var keepDeviceAwakeImageButton: ImageButton? = null
    private var recordScreenImageButton: ImageButton? = null
    private var volumeSeekBar: SeekBar? = null
    private var waveFormLayout: LinearLayout? = null
    private var visualizerContainer: FrameLayout? = null

    /**
     * These must be assigned by onViewCreated before onPause or onDestroy reads them, because
     * Kotlin throws UninitializedPropertyAccessException when an unset lateinit property is read.
     */
    private lateinit var nowPlayingControl: NowPlayingControl
    private lateinit var additionalFeaturesControls: PlayerButtonsControl
    private lateinit var progressBarVolumeControl: ProgressBarVolumeControl
    private lateinit var visualizerControls: VisualizerControls

    /**
     * Clean up references to views to prevent memory leaks.
     */
    override fun onDestroyView() {
        // The control objects built from these views are not touched here; they are stopped only
        // in onDestroy, which runs after this method.
        playlistNameText = null
        artistNameText = null
        albumNameText = null
        nowPlayingTitleText = null
        audioMetadataText = null
        currentTrackImageView = null
        loadingAudioTrackSpinner = null
        artistClickImageButton = null
        keepDeviceAwakeImageButton = null
        recordScreenImageButton = null
        volumeSeekBar = null
        waveFormLayout = null

        // guard against null to avoid exceptions
        visualizerContainer?.removeAllViews()
        visualizerContainer = null
        super.onDestroyView()
    }

    /**
     * Initializes the player controls.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each lookup is cast with as, so a missing id or a view of a different type fails with an
        // exception at this cast rather than later.
        playlistNameText = view.findViewById<View>(R.id.playlistName) as TextView
        artistNameText = view.findViewById<View>(R.id.artistName) as TextView
        albumNameText = view.findViewById<View>(R.id.albumName) as TextView
        nowPlayingTitleText = view.findViewById<View>(R.id.nowPlayingTitleText) as TextView
        audioMetadataText = view.findViewById<View>(R.id.nowPlayingAudioMetadata) as TextView
        currentTrackImageView = view.findViewById<View>(R.id.currentTrackImage) as ImageView
        loadingAudioTrackSpinner = view.findViewById<View>(R.id.loadingAudioTrackSpinner) as ProgressBar

        // The !! assertions hold only because every field was assigned just above; context is
        // passed as the fragment's nullable context.
        nowPlayingControl =
            NowPlayingControl(
                context,
                nowPlayingTitleText!!,
                playlistNameText!!,
                artistNameText!!,
                albumNameText!!,
                audioMetadataText!!,
                currentTrackImageView!!,
                loadingAudioTrackSpinner!!
            )

        // Observing starts right after construction and is stopped in onDestroy, not in
        // onDestroyView.
        nowPlayingControl.startObserving()

        artistClickImageButton = view.findViewById<View>(R.id.artistClick) as ImageButton
        keepDeviceAwakeImageButton = view.findViewById<View>(R.id.keepDeviceAwake) as ImageButton
        recordScreenImageButton = view.findViewById<View>(R.id.recordScreenButton) as ImageButton


        // The three buttons are bound once the control exists; its recorder is stopped in
        // onDestroy.
        additionalFeaturesControls = PlayerButtonsControl(context)
        additionalFeaturesControls.bindButtons(
            artistClickImageButton!!, keepDeviceAwakeImageButton!!, recordScreenImageButton!!
        )

        volumeSeekBar = view.findViewById<View>(R.id.volumeBar) as SeekBar

        // The volume control is released in onDestroy through release().
        progressBarVolumeControl = ProgressBarVolumeControl(context, volumeSeekBar!!)
        progressBarVolumeControl.bindVolumeBar()

        waveFormLayout = view.findViewById<View>(R.id.waveFormLayout) as LinearLayout

        visualizerControls = VisualizerControls(context, waveFormLayout!!)
        // The visualizer starts here, is paused in onPause and stopped in onDestroy; onResume does
        // not call it directly.
        visualizerControls.startVisualizer()

        // The counter is incremented before showInterstitial, so each creation of this view is
        // counted before an interstitial may be shown.
        AdsManager.incrementInterstitialCounter(context)
        AdsManager.showInterstitial(context)
    }

    /**
     * Inflates the now playing layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_now_playing, container, false)
    }

    /**
     * Lifecycle: Pause the visualizer.
     */
    override fun onPause() {
        visualizerControls.pauseVisualizer()
        super.onPause()
    }

    /**
     * Lifecycle: Resume visualizer updates when returning to the foreground.
     */
    override fun onResume() {
        // This sets a flag on the shared MediaPlayerState object instead of calling
        // visualizerControls, so it also runs on the first resume, right after onViewCreated has
        // started the visualizer.
        MediaPlayerState.shouldUpdateVisualizer = true
        super.onResume()
    }

    /**
     * Reads the fragment arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    /**
     * Lifecycle: Stop all registered controls and release resources.
     */
    override fun onDestroy() {
        // Each control created in onViewCreated is shut down here in creation order; this runs
        // after onDestroyView, so the view fields are already null by now.
        nowPlayingControl.stopObserving()
        additionalFeaturesControls.stopRecorder()
        progressBarVolumeControl.release()
        visualizerControls.stopVisualizer()

        // guard against null to avoid exceptions
        visualizerContainer?.removeAllViews()
        visualizerContainer = null
        super.onDestroy()
    }

}
