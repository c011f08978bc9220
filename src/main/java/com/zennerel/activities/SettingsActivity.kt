/*
 * Runs the settings screen. onCreate goes full screen, inflates the layout and hands sixteen of
 * its views to a SettingsScreen that wires their listeners, then starts ads. Each resume repaints
 * the wallpaper and rebuilds the options menu, which shows only the back item. activityContext
 * points at the activity from before any view lookup until onDestroy clears it, and key handling
 * depends on whether it is still set.
 */
package com.zennerel.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zennerel.music_player.R
import app.menu.MenuControls
import app.monetization.AdsManager
import app.settings.SettingsScreen
import app.wallpaper.BackgroundBuilder
import com.zennerel.common.Commons

/**
 * Suppressed because the layout's three toggles are plain framework Switch widgets rather than
 * SwitchCompat or Material switches.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
class SettingsActivity : AppCompatActivity() {

    private val screenName = "Settings"
    /**
     * Holds this activity. It is set in applyWindowSettings and nulled in onDestroy, so each !! on
     * it assumes a call between those two points.
     */
    private var activityContext: Context? = null
    private var controller: SettingsScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before bindViews because it sets activityContext, which bindViews dereferences
        // with !! and AdsManager.initAds receives.
        applyWindowSettings()
        setContentView(R.layout.layout_settings)
        bindViews()
        AdsManager.initAds(activityContext!!)
    }

    private fun applyWindowSettings() {
        // Runs before setContentView in onCreate, so full-screen mode is applied before the layout
        // is inflated.
        Commons.setFullScreen(this, true)
        Commons.initialize()
        activityContext = this
    }

    private fun bindViews() {
        // Must run after setContentView: each lookup is force-cast to a non-null type, so a
        // missing id or a different widget type in the layout throws here.
        val totalAudioFiles = findViewById<View>(R.id.totalAudioFilesTextView) as TextView
        val tracksPlayTime = findViewById<View>(R.id.collectiveTracksPlayTimeTextView) as TextView
        val playedTracks = findViewById<View>(R.id.playedTracksTextView) as TextView
        val mostPlayedTrack = findViewById<View>(R.id.mostPlayedTrackTextView) as TextView
        val toggleCrossFade = findViewById<View>(R.id.toggleCrossFadeSwitch) as Switch
        val artistDataPullerSwitch = findViewById<View>(R.id.artistDataPullerToggleSwitch) as Switch
        val recordingDialogSwitch = findViewById<View>(R.id.toggleRecordingDialogSwitch) as Switch
        val clearArtistCache = findViewById<View>(R.id.clearArtistDetailsAndImagesCacheButton) as Button
        val resetAppSettings = findViewById<View>(R.id.resetAppSettings) as Button
        val backgroundBuilderButton = findViewById<View>(R.id.backgroundBuilderButton) as Button
        val privacyPolicyButton = findViewById<View>(R.id.privacyPolicyAndCopyrightsButton) as Button
        val playerInfo = findViewById<View>(R.id.playerVersionInfoTextView) as TextView
        val contactUs = findViewById<View>(R.id.contactUsButton) as Button
        val reviewApp = findViewById<View>(R.id.reviewAppButton) as Button
        val watchRewardAdButton = findViewById<View>(R.id.watchRewardAdButton) as Button
        val removeAdsButton = findViewById<View>(R.id.purchaseRemoveAdsButton) as Button

        // SettingsScreen gets the context plus all sixteen views; bindListeners must follow
        // construction, or the buttons and switches do nothing.
        controller = SettingsScreen(
            activityContext!!,
            totalAudioFiles,
            tracksPlayTime,
            playedTracks,
            mostPlayedTrack,
            toggleCrossFade,
            artistDataPullerSwitch,
            recordingDialogSwitch,
            clearArtistCache,
            resetAppSettings,
            backgroundBuilderButton,
            privacyPolicyButton,
            playerInfo,
            contactUs,
            reviewApp,
            watchRewardAdButton,
            removeAdsButton
        )
        controller!!.bindListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Inflates the shared menu and hides every item except the back item, so only one
            // action shows on this screen.
            item.isVisible = item.itemId == R.id.backButtonMenu
        }
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Delegates every menu click to MenuControls and reports its Boolean result as whether the
        // click was consumed.
        return MenuControls.handleMenuItemClick(activityContext!!, item.itemId, true)
    }

    override fun onResume() {
        // Runs on every resume, not only the first, so the root view's background is reapplied
        // whenever the user comes back to this screen.
        BackgroundBuilder.setDefaultOrCurrentWallpaper(
            activityContext!!,
            findViewById(R.id.SettingsRootView)
        )
        // Forces onCreateOptionsMenu to run again, which reinflates the menu and hides the extra
        // items again.
        invalidateOptionsMenu()
        super.onResume()
    }

    override fun onDestroy() {
        // The safe call skips clearStats if onCreate never built the controller; it runs while
        // activityContext is still set.
        controller?.clearStats()
        activityContext = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Handle back button press
        val ctx = activityContext
        // Back goes to Commons.handleBack and is consumed. Any other key gets the default
        // handling.
        if (ctx != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Commons.handleBack(ctx)
                return true // Indicate that the back button press has been handled
            }
            // Let other key events be handled by the superclass
            return super.onKeyDown(keyCode, event)
        }
        // Reached only after onDestroy nulled activityContext: every key, back included, is then
        // swallowed without default handling.
        return true
    }
}
