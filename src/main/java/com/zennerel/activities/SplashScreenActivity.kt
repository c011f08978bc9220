/*
 * Runs the app's startup screen: it prepares the window and permission helper, optionally walks a
 * new user through chained setup dialogs, then builds the track library and opens the player.
 * onCreate calls initSetup, inflates the layout and calls startSetup, which after two seconds on
 * the main thread either shows dialogs or goes straight to generateTracksAndPlaylists. Each dialog
 * opens the next from its onNext callback, and permission steps call waitForPermissions, which
 * polls on the main-looper handler. Track loading runs on scope and playlist loading on
 * secondaryScope. Both scopes are cancelled once their work ends, so they serve a single load.
 */
package com.zennerel.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.core.tv_recomendations.TvRecommendations
import com.zennerel.music_player.R
import com.hbb20.CountryCodePicker
import dialog.SetupDialog
import app.externalaudio.ExternalAudioPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.menu.MenuControls
import app.monetization.AdsManager
import app.settings.SettingsScreen
import app.setup.dialog.AppSetupDialogData
import app.tracks.TracksListGenerator
import com.zennerel.common.misc.ElementSizeManager
import app.ui.PermissionHandler
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import utils.TimingLogger
import app.wallpaper.BackgroundBuilder

/**
 * SplashScreenActivity displays a loading/setup screen, handles permissions,
 * loads the track library asynchronously, and launches the main music player.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
class SplashScreenActivity : AppCompatActivity() {

    /**
     * Set to this activity in initSetup; later code dereferences it with !!, so initSetup must run
     * first.
     */
    private var appContext: Context? = null
    /**
     * Built in initSetup; onRequestPermissionsResult forwards grant results here so the polling in
     * waitForPermissions sees them.
     */
    private var permissionManager: PermissionHandler? = null
    private var libraryManager: TracksListGenerator? = null
    private var playlistLoader: WexPlaylistLoader? = null

    private var initJob: Job? = null
    private var playlistsJob: Job? = null
    private var setupDialog: SetupDialog? = null

    private val tag = "SplashScreenActivity"
    /**
     * Main-looper handler used only for permission polling; clearing it removes every pending poll
     * at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Interval, in milliseconds, between permission state checks.
     */
    private val splashDelayMillis = 1500L
    /**
     * IO scope for the delayed setup start and track generation. The SupervisorJob keeps one
     * failed child from cancelling the others. It is cancelled after generation and in onDestroy,
     * and a launch on a cancelled scope never runs its body.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Separate scope so playlist loading keeps running after the track coroutine cancels scope in
     * its finally block.
     */
    private val secondaryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Handles and "waits" until permissions are available then runs the provided callback. */
    private fun waitForPermissions(includeOptional: Boolean, onGranted: () -> Unit) {
        // The request is issued once; the runnable below only observes the resulting state.
        permissionManager!!.requestPermissions(includeOptional)
        // Runs once right away and then reposts itself every splashDelayMillis until the state
        // becomes GRANTED or FAILED_OR_NOT_FULLY_GRANTED.
        object : Runnable {
            override fun run() {
                val status = permissionManager!!.getState()
                Log.d(tag, "Permissions status: $status")
                // Stop polling once the permissions are granted or the request failed
                if (status == PermissionHandler.PermissionState.GRANTED || status == PermissionHandler.PermissionState.FAILED_OR_NOT_FULLY_GRANTED) {
                    handler.removeCallbacksAndMessages(null)
                    // Also called on partial or failed grants, so callers read getState()
                    // themselves to record whether everything was granted.
                    onGranted.invoke()
                } else {
                    handler.postDelayed(this, splashDelayMillis)
                }
            }
        }.run()
    }

    /** Shows the player setup dialogs. */
    private fun startSetup(context: Context) {
        scope.launch {
            // Waits two seconds, then switches to the main thread because the code below touches
            // views.
            delay(2000)
            withContext(Dispatchers.Main) {
                val done = LocalStorage.isAppSetupDialogWasDone(context)

                // A null permissionManager counts as missing permissions, because hasPermissions()
                // != true is then true.
                if (!done || permissionManager?.hasPermissions() != true) {
                    // The cast holds because onCreate passes appContext, which is this activity.
                    val activity = context as Activity
                    activity.findViewById<LinearLayout>(R.id.splashLoadingDetailsLinearLayout).visibility = View.GONE
                    val dialogParent = activity.findViewById<LinearLayout>(R.id.playerSetupDialogLinearLayout)
                    dialogParent.run {
                        Animations().alphaAnimation(0, 1, 1500L, this)
                        requestFocus()
                    }

                    // Show player setup dialog
                    setupDialog = SetupDialog(context, dialogParent)
                    // Returning user whose permissions were revoked: only the permissions dialog
                    // is shown. Otherwise the full chain runs: welcome, settings, permissions,
                    // done.
                    if (LocalStorage.isAppSetupDialogWasDone(context) && permissionManager?.hasPermissions() == false) {
                        // Show permissions setup dialog
                        val permissionSetupDialogLayoutId = R.layout.setup_dialog_permissions
                        // false limits the request to the required permissions.
                        setupDialog!!.show(permissionSetupDialogLayoutId, closeCurrentAndSkipAnimate = false, onStartShowAction = { }, onNext = {
                            waitForPermissions(false) {
                                Log.d(tag, "Re-Request permissions - Finished with player setup dialogs!")
                                generateTracksAndPlaylists()
                                // Save the player setup dialog data
                                val appSetupDialogData = LocalStorage.getAppSetupDialogData(context)
                                // If nothing is stored, the safe call leaves appSetupDialogData
                                // null and allPermissionsGranted is not recorded.
                                appSetupDialogData?.allPermissionsGranted = permissionManager?.getState() == PermissionHandler.PermissionState.GRANTED
                                LocalStorage.setAppSetupDialogData(context, appSetupDialogData)
                                LocalStorage.setAppSetupDialogWasDone(context, true)
                            }
                        })
                    } else {
                        val welcomeSetupDialogLayoutId = R.layout.setup_dialog_welcome
                        // Show welcome setup dialog
                        setupDialog!!.show(welcomeSetupDialogLayoutId, false, onStartShowAction = { }, onNext = {
                            // Show settings setup dialog
                            val settingsSetupDialogLayoutId = R.layout.setup_dialog_settings
                            setupDialog!!.show(settingsSetupDialogLayoutId, false, onStartShowAction = { setupDialogLayout ->
                                setupDialogLayout.run {
                                    // Settings switches are bound when the settings dialog starts
                                    // showing, so changes take effect before the user continues.
                                    val crossFadeSwitch = findViewById<Switch>(R.id.toggleCrossFadeSwitch)
                                    SettingsScreen.bindCrossFadeSwitch(context, crossFadeSwitch)

                                    val artistDataPullerSwitch = findViewById<Switch>(R.id.artistDataPullerToggleSwitch)
                                    SettingsScreen.bindArtistDataPullerSwitch(context, artistDataPullerSwitch)

                                    val countryCodePicker = findViewById<CountryCodePicker>(R.id.radioSetupDialogCountyCodePicker)
                                    // Save the country selected by the user
                                    countryCodePicker.setOnCountryChangeListener {
                                        // Each country change overwrites the stored data with
                                        // allPermissionsGranted false; the real value is written
                                        // at the done step.
                                        LocalStorage.setAppSetupDialogData(context, AppSetupDialogData(false, countryCodePicker.selectedCountryNameCode))
                                    }

                                    // Stores the picker's initial country right away, so the data
                                    // exists even if the user never changes it.
                                    LocalStorage.setAppSetupDialogData(
                                        context, AppSetupDialogData(
                                            false, countryCodePicker.selectedCountryNameCode
                                        )
                                    )
                                }
                            }, onNext = {
                                // Show permissions setup dialog
                                val permissionSetupDialogLayoutId = R.layout.setup_dialog_permissions
                                setupDialog!!.show(permissionSetupDialogLayoutId, closeCurrentAndSkipAnimate = false, onStartShowAction = { }, onNext = {
                                    waitForPermissions(true) {
                                        // Runs after polling ends with any final state; true is
                                        // the closeCurrentAndSkipAnimate argument for the done
                                        // dialog.
                                        setupDialog!!.show(R.layout.setup_dialog_done, true, onStartShowAction = { }, onNext = {
                                            Log.d(tag, "Finished with player setup dialogs!")
                                            generateTracksAndPlaylists()
                                            // Save the player setup dialog data
                                            var appSetupDialogData = LocalStorage.getAppSetupDialogData(context)
                                            if (appSetupDialogData == null) {
                                                // Falls back to default data when nothing was
                                                // stored, so allPermissionsGranted can always be set
                                                // here.
                                                appSetupDialogData = AppSetupDialogData()
                                            }
                                            appSetupDialogData.allPermissionsGranted = permissionManager?.getState() == PermissionHandler.PermissionState.GRANTED
                                            Log.d(tag, "currentAppSetupDialogData: $appSetupDialogData")
                                            LocalStorage.setAppSetupDialogData(context, appSetupDialogData)
                                            LocalStorage.setAppSetupDialogWasDone(context, true)
                                            // Open the online radio menu again if it is the selected one
                                            val menuId = MenuControls.getSelectedMenuIdValue()
                                            if (menuId != null && menuId == R.id.onlineRadioMenu) {
                                                MenuControls.handleMenuItemClick(context, R.id.onlineRadioMenu, shouldUpdateListUI = true)
                                            }
                                        })
                                    }
                                })
                            })
                        })
                    }
                } else {
                    Log.d(tag, "All must have permissions are already granted, moving on!")
                    // Skips all dialogs when setup is already done and the required permissions
                    // are held.
                    generateTracksAndPlaylists()
                }
            }
        }
    }

    /** Initializes app context and layout settings. */
    private fun initSetup() {
        Commons.setFullScreen(this, false)
        // Throws if the activity's theme supplies no action bar.
        supportActionBar!!.hide()
        appContext = this
        permissionManager = PermissionHandler(appContext!!)
        ElementSizeManager.resetListViewElementsPerScrollSize()
        // Element sizing follows the current orientation, read once at startup.
        ElementSizeManager.switchOrientation(resources.configuration.orientation)
        AdsManager.initAds(appContext!!)
    }

    /** Starts track and playlist loading and transitions to main activity when done. */
    private fun generateTracksAndPlaylists() {
        // Runs on scope, so a scope already cancelled by onDestroy or an earlier run means nothing
        // loads.
        initJob = scope.launch {
            libraryManager = TracksListGenerator(appContext!!)
            playlistLoader = WexPlaylistLoader(appContext!!)

            try {
                // Start generating tracks list
                val timingLogger = TimingLogger().apply {
                    this.log("Generating tracks list!")
                    libraryManager!!.generateTrackLists()
                    this.split()
                    this.finish()
                }

                // Start generating playlists (more of an after thing.)
                playlistsJob = secondaryScope.launch {
                    // Reuses the finished timingLogger for a second split on the playlist load,
                    // which runs beside the steps below.
                    timingLogger.apply {
                        this.log("Generating playlists thingies!")
                        playlistLoader!!.initializeOnce()
                        this.split()
                        this.finish()
                    }
                    // After one load, the job and its scope are cancelled, so playlists load only
                    // once per activity instance.
                    playlistsJob?.cancel()
                    secondaryScope.cancel()
                }

                // Handle incoming view intents
                ExternalAudioPlayback.companion.handleViewIntent(appContext!!, intent, MediaPlayerState)
                TvRecommendations.handleViewIntent(appContext!!, intent, MediaPlayerState)

                // All good -> start the main activity.
                if (TracksListGenerator.isGenerated()) {
                    Commons.startActivity(appContext!!, Intent(appContext, PlayMusicActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME), true)
                }
            } catch (ex: Exception) {
                // Any exception from track generation or intent handling ends up here and shows a
                // 4000 ms error toast.
                Log.d(tag, "Error while initiating tracks/playlists and external audio file.", ex)
                Commons.showToast(appContext!!, appContext!!.getString(R.string.startingError), duration = 4000)
            } finally {
                // Cancelling scope from inside its own coroutine is the last step, so only this
                // finishing coroutine is affected; secondaryScope is untouched.
                initJob?.cancel()
                scope.cancel()
            }
        }
    }

    /** Activity lifecycle: when created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initSetup must precede startSetup because it sets appContext and permissionManager.
        initSetup()
        // The layout is inflated before startSetup, whose delayed callback looks up its views.
        setContentView(R.layout.layout_splash)
        startSetup(appContext!!)
    }

    /** Activity lifecycle: destroyed. */
    override fun onDestroy() {
        super.onDestroy()
        // A splash left before its delay ends, or while it waits for permissions, must not show
        // the setup or open the player later.
        scope.cancel()
        // Stops any pending permission poll so its callback cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        // Null when generation never started, so this call is skipped.
        playlistLoader?.clearUserPlaylists()
        setupDialog?.dismiss()
    }

    /** Callback for permission requests. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Feeds the results to the helper, which updates the state that waitForPermissions polls.
        permissionManager!!.onRequestPermissionsResult(requestCode, grantResults)
    }

    /** Resume and apply wallpaper */
    override fun onResume() {
        val splashRootView = findViewById<View>(R.id.SplashRootView)
        // Applied on every resume, after onCreate has set appContext.
        BackgroundBuilder.setDefaultOrCurrentWallpaper(appContext!!, splashRootView)
        super.onResume()
    }
}
