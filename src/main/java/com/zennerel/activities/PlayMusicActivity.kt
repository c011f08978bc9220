package com.zennerel.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import app.mediabrowser.MediaBrowserManager
import app.menu.MenuControls
import app.player.controls.ProgressBarControls
import app.player.controls.ShortNowPlayingControls
import app.wallpaper.BackgroundBuilder
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.music_player.R
import misatec.RepeatableTasks

/**
 * The main player screen: MenuControls swaps the tabs into topFragmentLayout, and the bottom bar
 * holds the mini player and the track seek bar.
 */
class PlayMusicActivity : AppCompatActivity() {

    private var shortNowPlayingControls: ShortNowPlayingControls? = null
    private var progressBarControls: ProgressBarControls? = null

    companion object {
        /** Fragment manager of the shown player screen; null while there is none. */
        var fragment: FragmentManager? = null
        /** Options menu of the shown player screen; null until it is created. */
        var menu: Menu? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_music)
        fragment = supportFragmentManager

        // The browser gives the media controller that every play control sends its commands to.
        MediaBrowserManager(this).connect()
        // Runs the UI observers and the player's progress task until this screen is destroyed.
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
        RepeatableTasks.stop()
        // A screen rebuilt after a configuration change keeps the player; leaving the screen
        // releases it and resets the shared state.
        if (isFinishing) MediaPlayerState.onDestroy()
        fragment = null
        menu = null
        super.onDestroy()
    }
}
