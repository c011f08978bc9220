package com.zennerel.activities

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import android.content.BroadcastReceiver
import androidx.fragment.app.FragmentManager
import app.externalaudio.ExternalAudioPlayback
import app.mediabrowser.MediaBrowserManager
import app.menu.MenuControls
import app.monetization.BillingManager
import app.player.controls.ProgressBarControls
import app.player.controls.ShortNowPlayingControls
import app.ui.InAppReview
import app.wallpaper.BackgroundBuilder
import com.zennerel.common.Commons
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.tracks_playlists_manager.playlists.PlaylistImporter
import com.zennerel.core.tv_recomendations.ChannelRecommendationManager
import com.zennerel.core.tv_recomendations.TvRecommendations
import com.zennerel.model.CallStateReceiverEnum
import com.zennerel.music_player.R
import com.zennerel.receivers_and_services.callstate.CallStateReceiver
import com.zennerel.receivers_and_services.screen.ScreenReceiver
import com.zennerel.receivers_and_services.volume.VolumeContentObserver
import misatec.RepeatableTasks
import screenrecord.ScreenRecorderState

/**
 * The main player screen: MenuControls swaps the tabs into topFragmentLayout, and the bottom bar
 * holds the mini player and the track seek bar.
 */
class PlayMusicActivity : AppCompatActivity() {

    private var shortNowPlayingControls: ShortNowPlayingControls? = null
    private var progressBarControls: ProgressBarControls? = null
    private val screenReceiver = ScreenReceiver()
    private val callStateReceiver = CallStateReceiver()
    private var volumeObserver: VolumeContentObserver? = null
    private var channelRecommendationManager: ChannelRecommendationManager? = null

    companion object {
        /** Fragment manager of the shown player screen; null while there is none. */
        var playerFragmentManager: FragmentManager? = null
        /** Options menu of the shown player screen; null until it is created. */
        var menu: Menu? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_music)
        playerFragmentManager = supportFragmentManager
        // Both launchers must be registered before this screen is STARTED.
        PlaylistImporter.launcher.openPicker(this)
        ScreenRecorderState.registerLauncher(this)
        BillingManager.initBillingClient(this)

        // The browser gives the media controller that every play control sends its commands to.
        MediaBrowserManager(this).connect()
        // Runs the UI observers (and the player's tasks, which the playback service also starts and
        // stops with itself).
        RepeatableTasks.start()

        shortNowPlayingControls = ShortNowPlayingControls(
            this,
            findViewById(R.id.shortNowPlayingTitle),
            findViewById(R.id.shortPreviousButton),
            findViewById(R.id.shortPlayPauseButton),
            findViewById(R.id.shortNextButton),
            findViewById(R.id.shortPlayModeButton),
            findViewById(R.id.shortNowPlayingArtwork),
            findViewById(R.id.shortLoadingTrackProgressBar)
        )
        shortNowPlayingControls!!.bindListeners()
        progressBarControls = ProgressBarControls(
            findViewById(R.id.trackProgressSeekBar),
            findViewById(R.id.trackProgressTextView)
        )
        progressBarControls!!.startUpdates()

        // A file opened from another app, or a TV program, plays once the browser is connected.
        ExternalAudioPlayback.companion.playExternalTrackIfSet(this, MediaPlayerState)
        TvRecommendations.playRecommendationTrackIfSet(MediaPlayerState)

        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
        registerAppReceiver(callStateReceiver.incomingReceiver, CallStateReceiverEnum.INCOMING.name)
        registerAppReceiver(callStateReceiver.outgoingReceiver, CallStateReceiverEnum.OUTGOING.name)
        registerAppReceiver(callStateReceiver.endedReceiver, CallStateReceiverEnum.ENDED.name)
        volumeObserver = VolumeContentObserver(this, Handler(Looper.getMainLooper()))
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver!!)

        if (Commons.isTv(this)) {
            channelRecommendationManager = ChannelRecommendationManager(this)
            channelRecommendationManager!!.initChannelAndPrograms()
        }

        val inAppReview = InAppReview(this)
        inAppReview.evaluatePrompt()
        inAppReview.checkAndShow()
    }

    /** A file or TV program opened while this screen is open comes here (singleTask) through the splash. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ExternalAudioPlayback.companion.playExternalTrackIfSet(this, MediaPlayerState)
        TvRecommendations.playRecommendationTrackIfSet(MediaPlayerState)
    }

    /** The call-state relays are this app's own broadcasts, so their receivers are not exported. */
    private fun registerAppReceiver(receiver: BroadcastReceiver, action: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(action), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter(action))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        PlayMusicActivity.menu = menu
        // The first tab is shown once the menu exists, so its search item and tab icons are set
        // along with it.
        if (supportFragmentManager.findFragmentById(R.id.topFragmentLayout) == null) {
            MenuControls.handleMenuItemClick(this, R.id.tracksViewMenu, true)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return MenuControls.handleMenuItemClick(this, item.itemId, true) || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        BackgroundBuilder.setDefaultOrCurrentWallpaper(this, findViewById<View>(R.id.PlayMusicRootView))
        MediaPlayerState.onResumeUpdateUI()
    }

    override fun onDestroy() {
        shortNowPlayingControls?.unbind()
        progressBarControls?.stopUpdates()
        unregisterReceiver(screenReceiver)
        unregisterReceiver(callStateReceiver.incomingReceiver)
        unregisterReceiver(callStateReceiver.outgoingReceiver)
        unregisterReceiver(callStateReceiver.endedReceiver)
        contentResolver.unregisterContentObserver(volumeObserver!!)
        channelRecommendationManager?.cancelInitJob()
        PlaylistImporter.launcher.clearPickerListener()
        ScreenRecorderState.releaseRecorder()
        BillingManager.endConnection()
        playerFragmentManager = null
        menu = null
        super.onDestroy()
    }
}
