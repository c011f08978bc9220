/*
 * Binds the music player's previous, play/pause, next, play-mode and keep-awake buttons to the
 * media controller's transport controls and to shared state held in MediaPlayerState, MenuControls
 * and WexTracksLoader. initiate wires the click listeners and starts a runnable on the main looper
 * that reposts itself every second. Each tick redraws the buttons only when
 * MediaPlayerState.shouldUpdatePlayPauseUI or MenuControls.shouldUpdateOnlineRadioPlayControls is
 * set, then clears that flag. Content descriptions double as state: play/pause and play-mode store
 * a status or mode name, and keepDeviceAwake stores "keep-awake" or "no-keep-awake". onDestroy
 * stops the polling loop.
 */
package com.zennerel.ui_handles.music_player.modules

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.ImageButton
import android.widget.Toast
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.media_player.models.MediaPlayerPlayMode
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.online_radio_manager.OnlineRadioManager
import com.zennerel.core.online_radio_manager.models.RadioStation
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track
import com.zennerel.ui_handles.menu.MenuControls

/**
 * Play mode: standard/shuffle/repeat-current?
 * Play/Pause
 * Previous/Next
 */

class PlayControls(
    private val context: Context?, private val previous: ImageButton,
    private val playPause: ImageButton, private val next: ImageButton,
    private val playMode: ImageButton, private val keepDeviceAwake: ImageButton
) {
    private val animation = Animations()

    /**
     * Bound to the main looper, so every tick of the runnable touches the views on the UI thread;
     * onDestroy clears it.
     */
    private val playPauseHandler = Handler(Looper.getMainLooper())

    private fun animateClickedView(v: View?) {
        if (v == null) return
        // Click feedback only; a null view is ignored.
        animation.alphaAnimationAndOn(0, 1, 400, v)
    }

    // polls the state flags every second and refreshes the controls when requested
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (MediaPlayerState.shouldUpdatePlayPauseUI) {
                // The flag is cleared only after all three refreshes succeed, so one that throws
                // IllegalStateException leaves it set and is retried on the next tick.
                try {
                    updateUIPlayPauseForHandler()
                    updateUIKeepDeviceAwakeForHandler()
                    updateUIPlayModeForHandler()
                    MediaPlayerState.shouldUpdatePlayPauseUI = false
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            if (MenuControls.shouldUpdateOnlineRadioPlayControls) {
                handleUiBasedOnCurrentTab()
                // Cleared unconditionally once the tab-based enable state has been applied.
                MenuControls.shouldUpdateOnlineRadioPlayControls = false
            }

            // Reposted on every tick whether or not any flag was set; the chain only ends when
            // onDestroy removes it.
            playPauseHandler.postDelayed(this, 1000)
        }
    }

    fun initiate() {
        playPause.setOnClickListener { playPauseLogic() }

        // Called directly, so the first refresh happens synchronously inside initiate. Each
        // further call to initiate adds another self-posting chain.
        runnable.run()

        previous.setOnClickListener {
            animateClickedView(previous)

            // A null or empty filtered list shows a toast and sends nothing. context!! throws if
            // the class was built with a null context.
            if (WexTracksLoader.tracksFiltered == null || WexTracksLoader.tracksFiltered?.size!! <= 0) {
                Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
                return@setOnClickListener
            }

            // The pause icon is set before the controller is checked, so with a null
            // mediaController no skip is sent but the button still shows pause.
            playPause.contentDescription = MediaPlayerStatus.PLAYING.status
            playPause.setImageResource(R.drawable.outline_pause_white_36dp)

            val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return@setOnClickListener
            transportControls.skipToPrevious()
        }

        next.setOnClickListener  {
            animateClickedView(next)

            // Same guard and optimistic icon change as the previous button.
            if (WexTracksLoader.tracksFiltered == null || WexTracksLoader.tracksFiltered?.size!! <= 0) {
                Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
                return@setOnClickListener
            }

            playPause.contentDescription = MediaPlayerStatus.PLAYING.status
            playPause.setImageResource(R.drawable.outline_pause_white_36dp)

            val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return@setOnClickListener
            transportControls.skipToNext()
        }

        playMode.setOnClickListener {
            animateClickedView(playMode)

            // Advances the mode in a cycle STANDARD → SHUFFLE → REPEAT_TRACK → STANDARD, matched
            // by modeName. The !! throws if no mode is set, and an unmatched name changes nothing.
            when (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName) {
                MediaPlayerPlayMode.STANDARD.modeName -> {
                    playMode.contentDescription = MediaPlayerPlayMode.SHUFFLE.modeName
                    playMode.setImageResource(R.drawable.outline_shuffle_white_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.SHUFFLE
                }
                MediaPlayerPlayMode.SHUFFLE.modeName -> {
                    playMode.contentDescription = MediaPlayerPlayMode.REPEAT_TRACK.modeName
                    playMode.setImageResource(R.drawable.outline_loop_white_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.REPEAT_TRACK
                }
                MediaPlayerPlayMode.REPEAT_TRACK.modeName -> {
                    playMode.contentDescription = MediaPlayerPlayMode.STANDARD.modeName
                    playMode.setImageResource(R.drawable.outline_arrow_right_alt_white_36dp)
                    MediaPlayerState.mediaNextTrackPlayerMode = MediaPlayerPlayMode.STANDARD
                }
            }
        }

        keepDeviceAwake.setOnClickListener {
            animateClickedView(keepDeviceAwake)

            // The content description is the stored toggle state; if it holds neither value, a
            // click only animates.
            if (keepDeviceAwake.contentDescription == "no-keep-awake") {
                keepDeviceAwake.contentDescription = "keep-awake"
                keepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp)
                // The icon is the same in both states, and only alpha (1.0 on, 0.4 off) shows
                // which one is active. Both branches cast context to Activity to reach its window,
                // so this button needs an Activity context.
                keepDeviceAwake.alpha = 1.0f

                (context as Activity).window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON)
                Commons.showToast(context, (context as Activity).getString(R.string.deviceUp), Toast.LENGTH_SHORT)

            } else if (keepDeviceAwake.contentDescription == "keep-awake") {
                keepDeviceAwake.contentDescription = "no-keep-awake"
                keepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp)
                keepDeviceAwake.alpha = 0.4f

                (context as Activity).window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON)
                Commons.showToast(context, (context as Activity).getString(R.string.deviceUpOff))
            }
        }
    }

    /**
     * Chooses the action from MediaPlayerState.mediaPlayerStatus. PLAYING pauses, and PAUSED
     * resumes through ACTION_RESUME. Any other status starts playback of either a radio station or
     * the filtered tracks.
     */
    private fun playPauseLogic() {
        animateClickedView(playPause)

        // While the player is not free, a click only animates.
        if (!MediaPlayerState.isMediaPlayerFree()) { return }

        if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PLAYING.status) {
            playPause.contentDescription = MediaPlayerStatus.PAUSED.status

            playPause.setImageResource(R.drawable.outline_play_arrow_white_36dp)

            val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return
            transportControls.pause()

        } else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PAUSED.status) {
            // Previous and next are re-enabled before resuming, since the tick refresh may have
            // left them disabled.
            previous.isEnabled = true
            next.isEnabled = true
            playPause.contentDescription = MediaPlayerStatus.PLAYING.status

            playPause.setImageResource(R.drawable.outline_pause_white_36dp)

            val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return
            transportControls.sendCustomAction(MediaSessionCallback.ACTION_RESUME, null)

        } else {

            // This branch covers NOT_INIT, STOPPED, ERROR and any other status.
            val onlineRadioTabOpened = MenuControls.isOnlineRadioTabOpened()

            // An open radio tab wins even when tracks exist. For example, with 10 filtered tracks
            // and the radio tab open, a random station is played instead.
            if (WexTracksLoader.tracksFiltered == null || WexTracksLoader.tracksFiltered?.size!! <= 0 || onlineRadioTabOpened) {
                if (onlineRadioTabOpened) {
                    // let's bring in the radio handling
                    val mRadio: RadioStation = OnlineRadioManager.getRandomRadioStation() ?: run {
                        // With no station available, the same empty-filter toast is shown as for
                        // an empty track list.
                        Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
                        return
                    }

                    // wrap the radio station in a Track so it can be played
                    val track = Track(0L, mRadio.name, "", 0, "N/A", "N/A", mRadio.url, mRadio.tags,
                        mRadio.country, 0L, mRadio.favicon)

                    // The station's name, url, tags, country and favicon fill the Track, and the
                    // other fields are fixed fillers. It is sent under the key "track" as the
                    // extras of ACTION_PLAY.
                    val bundle = Bundle().apply {
                        putSerializable("track", track)
                    }

                    val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return
                    transportControls.sendCustomAction(MediaSessionCallback.ACTION_PLAY, bundle)
                } else {
                    // Neither tracks nor an open radio tab, so nothing is sent.
                    Commons.showToast(context!!, context.getString(R.string.emptyFilterError))
                }

                // Both the radio path and the empty-list path end here, so the local-track play
                // below never runs for them.
                return
            }

            previous.isEnabled = true
            next.isEnabled = true
            playPause.contentDescription = MediaPlayerStatus.PLAYING.status

            playPause.setImageResource(R.drawable.outline_pause_white_36dp)

            val transportControls = WexMediaBrowser.mediaController?.transportControls ?: return
            // Local tracks are started with ACTION_PLAY and null extras, unlike the radio path,
            // which passes a bundle.
            transportControls.sendCustomAction(MediaSessionCallback.ACTION_PLAY, null)
        }
    }

    /**
     * Maps the shared status to the play/pause icon. PLAYING and any unlisted status show pause
     * and enable skipping. PAUSED, NOT_INIT, STOPPED and ERROR show play, and NOT_INIT is recorded
     * with the STOPPED description. No branch disables previous or next.
     */
    private fun updateUIPlayPauseForHandler() {
        if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PLAYING.status) {
            previous.isEnabled = true
            next.isEnabled = true

            playPause.contentDescription = MediaPlayerStatus.PLAYING.status
            playPause.setImageResource(R.drawable.outline_pause_white_36dp)
        } else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.PAUSED.status) {
            playPause.contentDescription = MediaPlayerStatus.PAUSED.status
            playPause.setImageResource(R.drawable.outline_play_arrow_white_36dp)
        } else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.NOT_INIT.status
            || MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.STOPPED.status) {
            playPause.contentDescription = MediaPlayerStatus.STOPPED.status
            playPause.setImageResource(R.drawable.outline_play_arrow_white_36dp)
        } else if (MediaPlayerState.mediaPlayerStatus.status == MediaPlayerStatus.ERROR.status) {
            playPause.contentDescription = MediaPlayerStatus.ERROR.status
            playPause.setImageResource(R.drawable.outline_play_arrow_white_36dp)
        } else {
            previous.isEnabled = true
            next.isEnabled = true
            playPause.contentDescription = MediaPlayerStatus.PLAYING.status
            playPause.setImageResource(R.drawable.outline_pause_white_36dp)
        }
    }

    private fun updateUIPlayModeForHandler() {
        // Mirrors the stored mode without advancing it, unlike the click handler; the !! throws if
        // no mode is set.
        when (MediaPlayerState.mediaNextTrackPlayerMode!!.modeName) {
            MediaPlayerPlayMode.STANDARD.modeName -> {
                playMode.contentDescription = MediaPlayerPlayMode.STANDARD.modeName
                playMode.setImageResource(R.drawable.outline_arrow_right_alt_white_36dp)
            }
            MediaPlayerPlayMode.SHUFFLE.modeName -> {
                playMode.contentDescription = MediaPlayerPlayMode.SHUFFLE.modeName
                playMode.setImageResource(R.drawable.outline_shuffle_white_36dp)
            }
            MediaPlayerPlayMode.REPEAT_TRACK.modeName -> {
                playMode.contentDescription = MediaPlayerPlayMode.REPEAT_TRACK.modeName
                playMode.setImageResource(R.drawable.outline_loop_white_36dp)
            }
        }
    }

    private fun updateUIKeepDeviceAwakeForHandler() {
        // Only restores the icon and alpha from the stored description. The window's
        // keep-screen-on flag is left untouched.
        if (keepDeviceAwake.contentDescription == "no-keep-awake") {
            keepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp)
            keepDeviceAwake.alpha = 0.4f
        } else if (keepDeviceAwake.contentDescription == "keep-awake") {
            keepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp)
            keepDeviceAwake.alpha = 1.0f
        }
    }

    private fun handleUiBasedOnCurrentTab() {
        // While the radio tab is open, play-mode, previous and next are dimmed and made
        // unclickable; otherwise all three are restored.
        if (MenuControls.isOnlineRadioTabOpened()) {
            toggleViewEnabledState(playMode, false)
            toggleViewEnabledState(previous, false)
            toggleViewEnabledState(next, false)
        } else {
            toggleViewEnabledState(playMode, true)
            toggleViewEnabledState(previous, true)
            toggleViewEnabledState(next, true)
        }
    }

    /**
     * Handle view enabling and disabling
     *
     * @param view the view that needs state to be handled
     * @param state the enabled state for the [view]. If it needs to be enabled or disabled
     */
    private fun toggleViewEnabledState(view: View, state: Boolean) {
        if (state) {
            view.alpha = 1.0f
            view.isEnabled = true
            view.isClickable = true
        } else {
            // Disabled views drop to 0.1 alpha, lower than the 0.4 used for keep-awake off.
            view.alpha = 0.1f
            view.isEnabled = false
            view.isClickable = false
        }
    }

    fun onDestroy() {
        // Passing null removes every pending post of the runnable. Without this call, the loop
        // keeps running and keeps this object and its buttons referenced.
        playPauseHandler.removeCallbacksAndMessages(null)
    }
}
