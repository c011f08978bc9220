package com.zennerel.ui_handles.music_player.modules

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageButton
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.sceen_recorder.WexScreenRecorder
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.TopFragmentLayoutEnum
import com.zennerel.ui_handles.menu.MenuControls

/**
 * The context must be an Activity. The screen recorder is built when this object is constructed,
 * by casting the context, so any other Context throws ClassCastException at that point.
 */
class AdditionalFeaturesControls(private val context: Context, private val artistDetailsButton: ImageButton, private val recordScreenButton: ImageButton) {

    private val animation: Animations = Animations()
    private var wexScreenRecorder: WexScreenRecorder? = WexScreenRecorder(context, context as Activity, recordScreenButton)

    private fun animateClickedView(view: View?) {
        if (view != null) {
            animation.alphaAnimationAndOn(0, 1, 400, view)
        }
    }

    fun onDestroy() {}
    fun initiate() {

        recordScreenButton.setOnClickListener {

            // Animate the view being clicked
            animateClickedView(recordScreenButton)

            // Recording is only attempted on Lollipop (API 21) and above. Older devices only get a
            // toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Start or stop screen recording
                if (wexScreenRecorder!!.isRecording)
                    // The same button toggles recording. The recorder's isRecording state decides
                    // which way.
                    wexScreenRecorder!!.stopRecording()
                else
                    wexScreenRecorder!!.startRecording()
            } else {
                // Show a toast that trying to record screen with API level under 21 is not supported
                val screenCaptureNotSupported = context.getString(R.string.errorApiLevelToLowForScreenRecording)
                Commons.showToast(context, screenCaptureNotSupported)
            }
        }

        //show artist details button
        artistDetailsButton.setOnClickListener { v: View? ->

            // Animate the view being clicked
            animateClickedView(artistDetailsButton)

            // this will not work at online radio
            val notOnlineRadio = MediaPlayerState.currentPlayingType != MediaPlayerPlayingType.ONLINE_RADIO_PLAYING

            // if there are tracks and it is not online radio, show the artist info screen
            if (WexTracksLoader.totalTracks != 0 && notOnlineRadio) {
                // Artist info opens only when tracks are loaded and the source is not online
                // radio. The search view is reset and disabled before the top fragment switches,
                // and the menu highlight is updated after it.
                MenuControls.resetAndToggleEnableSearchView(PlayMusicActivity.menu, false)
                PlayMusicActivity.switchTopFragmentLayout(TopFragmentLayoutEnum.ARTIST_INFO)
                MenuControls.highlightCurrentMenuItemClicked(PlayMusicActivity.menu, null)
            } else {
                //show Toast that artist details are disabled when there are no tracks or it is online radio
                val artistDetailsDisabled = context.getString(R.string.artistDetailsDisabled)
                Commons.showToast(context, artistDetailsDisabled)
            }
        }
    }
}
