/*
 * Drives a settings page: it takes the page's views, fills its usage statistics in the background
 * and attaches handlers to its switches and buttons. bindListeners starts the statistics job first
 * and then wires each control, so it needs the views to exist already. clearStats stops that job
 * and closes the played-tracks database when the page is torn down. Each switch handler reads the
 * stored preference, flips it and redraws the switch from the new value, so storage, not the
 * switch's own state, decides every toggle. The purchase and reward-ad buttons share one click
 * timestamp to damp repeated taps.
 */
package app.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.image.ImageManager
import app.monetization.AdsManager
import app.monetization.AppLogger
import app.monetization.BillingManager
import app.tracks.TracksListGenerator
import app.ui.AppLinks
import app.ui.InAppReview
import com.zennerel.activities.BackgroundBuilderActivity
import com.zennerel.activities.SplashScreenActivity
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.local_database.ArtistDetailsPreferences
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.local_database.PlayedTracksDatabase
import com.zennerel.core.local_database.models.PlayedTrackObject
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import radio.manager.OnlineRadioManager

/**
 * Every view is handed in by the caller. The handlers cast context to Activity for dialogs and
 * links, so tapping those controls throws a ClassCastException if a plain Context is passed.
 */
class SettingsScreen(
    private var context: Context,
    private val totalAudioFilesTextView: TextView,
    private val collectiveTracksPlayTimeTextView: TextView,
    private val playedTracksTextView: TextView,
    private val mostPlayedTrackTextView: TextView,
    private val toggleCrossFadeSwitch: android.widget.Switch,
    private val artistDataPullerToggleSwitch: android.widget.Switch,
    private val togglePreRecordingDialogSwitch: android.widget.Switch,
    private val artistDetailsAndImagesClearCacheButton: android.widget.Button,
    private val resetAppSettings: android.widget.Button,
    private val backgroundBuilderButton: android.widget.Button,
    private val privacyPolicyAndCopyrightsButton: android.widget.Button,
    private val playerVersionInfoTextView: TextView,
    private val contactUsButton: android.widget.Button,
    private val reviewAppButton: android.widget.Button,
    private val watchRewardAdButton: android.widget.Button,
    private val purchaseRemoveAdsButton: android.widget.Button,
) {

    private val LOG_TAG = "SettingsUI"
    /**
     * Holds the last accepted tap time in milliseconds and is shared by the purchase and reward-ad
     * buttons. A reward-ad tap at time t therefore also blocks a purchase tap until t + 3000.
     */
    private var lastClickTime: Long = 0


    /**
     * Opened when the screen is constructed and closed only in clearStats. The stats job reads it
     * through countPlayedTracks and findMostPlayedTrackTitle.
     */
    private val playedTrackDatabase = PlayedTracksDatabase(context)
    private val inAppReview = InAppReview(context)
    private var statsJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope.
     * Dispatchers.Default moves the stats computation off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)


    /**
     * The version text is a fixed literal. A failure while setting it is only logged, so binding
     * the other controls continues.
     */
    @SuppressLint("SetTextI18n")
    private fun setAppVersion(
        playerVersionView: TextView,
    ) {
        try {
            playerVersionView.text = "1.7.0V104 \u25e6 " + "release".uppercase()
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Failed to set app player version!")
        }
    }

    private fun bindPrivacyPolicyClick(privacyPolicyAndCopyrightsButton: android.widget.Button) {
        privacyPolicyAndCopyrightsButton.setOnClickListener {

            Animations().alphaAnimation(0, 1, 350L, privacyPolicyAndCopyrightsButton)

            AppLinks.showPrivacyPolicy(context as Activity)
        }
    }

    private fun bindPurchaseRemoveAdsClick(purchaseRemoveAdsButton: android.widget.Button) {
        purchaseRemoveAdsButton.setOnClickListener {

            // ignore repeated clicks within 3 seconds
            if ((lastClickTime + 3000 ) > System.currentTimeMillis()) {
                return@setOnClickListener
            }
            // The timestamp is updated only after the window check passes, so ignored taps do not
            // extend the window.
            lastClickTime = System.currentTimeMillis()

            Animations().alphaAnimation(0, 1, 350L, purchaseRemoveAdsButton)

            AppLogger.logPurchaseFlow()
            Log.d(LOG_TAG,"Purchase remove ads flow!")
            // The product id string passed here must match what BillingManager expects for the
            // remove-ads purchase.
            BillingManager.launchPurchaseFlow(context, "purchase_remove_ads")
        }
    }


    private fun bindResetAppSettingsClick(resetAppSettingsButton: android.widget.Button) {
        resetAppSettingsButton.setOnClickListener {

            Animations().alphaAnimation(0, 1, 350L, resetAppSettingsButton)

            // Warning dialog, resetting most settings of application
            val activity = context as Activity
            // Wrapping the message in a SpannableString lets the dialog take styled text. Here it
            // only holds the plain resource string.
            val message = activity.getString(R.string.resetAppSettingsDialogDesc)
            val spanned = SpannableString(message)
            val builder = AlertDialog.Builder(activity)

            builder.setMessage(spanned)
                .setCancelable(true)
                .setPositiveButton(R.string.continueText) { _, _ ->

                    // Reset online radio cache
                    OnlineRadioCacheDataBase().saveOnlineRadios(context, ArrayList())
                    // The cached radio list is first overwritten with an empty list and then the
                    // in-memory manager state is reset, so neither the disk copy nor the loaded
                    // copy survives.
                    OnlineRadioManager.reset()

                    // set AppSetupDialog values to null
                    LocalStorage.setAppSetupDialogData(context, null)
                    // Clearing the setup data and marking the setup dialog as not done makes the
                    // splash flow treat the next start like a first run.
                    LocalStorage.setAppSetupDialogWasDone(context, false)

                    val intent = Intent(context, SplashScreenActivity::class.java)
                    // The splash screen is relaunched only after every reset above has run, so it
                    // starts from the cleared state.
                    Commons.startActivity(context, intent, true)
                }
            val alert = builder.create()
            alert.setTitle(R.string.resetAppSettingsDesc)
            alert.show()
            // The message view is looked up after show() because the dialog builds its views when
            // first shown. Looking it up before show() would find nothing and the cast would fail.
            val messageText = alert.findViewById<View>(android.R.id.message) as TextView
            messageText.textSize = 14f

        }
    }

    private fun bindReviewAppClick(reviewAppButton: android.widget.Button) {
        reviewAppButton.setOnClickListener {

            Animations().alphaAnimation(0, 1, 350L, reviewAppButton)

            AppLinks.openStorePage(context as Activity)

        }
    }


    private fun bindPreRecordingSwitch(togglePreRecordingDialogSwitch: android.widget.Switch) {

        // The switch is drawn from storage before its listener is attached. Setting isChecked here
        // therefore does not trigger the toggle handler.
        if (LocalStorage.isShowRecordingDialog(context)) {
            togglePreRecordingDialogSwitch.text = context.getString(R.string.recordingDialogWillShow)
            togglePreRecordingDialogSwitch.alpha = 1.0f
            togglePreRecordingDialogSwitch.isChecked = true
        } else {
            togglePreRecordingDialogSwitch.text = context.getString(R.string.recordingDialogWontShow)
            togglePreRecordingDialogSwitch.alpha = 0.3f
            togglePreRecordingDialogSwitch.isChecked = false
        }

        togglePreRecordingDialogSwitch.setOnCheckedChangeListener { _, _ ->

            Animations().alphaAnimation(0, 1, 350L, togglePreRecordingDialogSwitch)

            // The handler ignores the isChecked it is given and flips the stored flag instead. The
            // text, dimming and checked state are then redrawn to match the new value.
            if (LocalStorage.isShowRecordingDialog(context)) {
                LocalStorage.setShowRecordingDialog(context,false)
                togglePreRecordingDialogSwitch.text = context.getString(R.string.recordingDialogWontShow)
                togglePreRecordingDialogSwitch.alpha = 0.3f
                togglePreRecordingDialogSwitch.isChecked = false
            } else {
                LocalStorage.setShowRecordingDialog(context,true)
                togglePreRecordingDialogSwitch.text = context.getString(R.string.recordingDialogWillShow)
                togglePreRecordingDialogSwitch.alpha = 1.0f
                togglePreRecordingDialogSwitch.isChecked = true
            }
        }

    }

    private fun bindWatchRewardAd(watchRewardAdButton: android.widget.Button) {

        // This check runs once, at bind time. When ads are disabled the button is dimmed to 0.4
        // and gets no click listener at all.
        if (AdsManager.isAdsDisabled()) {
            watchRewardAdButton.isEnabled = false
            watchRewardAdButton.isClickable = false
            watchRewardAdButton.alpha = 0.4f
        } else {
            watchRewardAdButton.setOnClickListener {

                // ignore repeated clicks within 5 seconds
                if ((lastClickTime + 5000 ) > System.currentTimeMillis()) {
                    return@setOnClickListener
                }
                lastClickTime = System.currentTimeMillis()

                Animations().alphaAnimation(0, 1, 350L, watchRewardAdButton)

                AdsManager.showRewardedAd(context)
            }
        }
    }

    private fun bindArtistClearCache(artistDetailsAndImagesClearButton: android.widget.Button) {
        artistDetailsAndImagesClearButton.setOnClickListener {

            Animations().alphaAnimation(0, 1, 350L, artistDetailsAndImagesClearButton)

            // Warning dialog, clear artist details cache
            val activity = context as Activity
            val message = activity.getString(R.string.clearArtistDetailsAndImagesCacheInfo)
            val spanned = SpannableString(message)
            val builder = AlertDialog.Builder(activity)

            builder.setMessage(spanned)
                .setCancelable(true)
                .setPositiveButton(R.string.continueText) { _, _ ->

                    // reset ArtistDetails cache in this context
                    ArtistDetailsCache().clearArtistDetailsCache(context)
                    // The artist details cache is cleared synchronously and the disk image cache
                    // asynchronously, so the toast below can appear before the image deletion
                    // finishes.
                    ImageManager.clearDiskCacheAsync(context)

                    // Clearing the cache also resets the in-app review prompt counter.
                    inAppReview.resetPromptCount(context)

                    Commons.showToast(
                        context,
                        context.getString(R.string.clearArtistDetailsAndImagesCacheToastMessage),
                        duration = 4000
                    )

                }
            val alert = builder.create()
            alert.setTitle(R.string.clearArtistDetailsAndImagesCacheTitle)
            alert.show()
            val messageText = alert.findViewById<View>(android.R.id.message) as TextView
            messageText.textSize = 14f

        }
    }

    private fun bindBackgroundBuilder(backgroundBuilderButton: android.widget.Button) {
        backgroundBuilderButton.setOnClickListener {
            val intent = Intent(context, BackgroundBuilderActivity::class.java)
            Commons.startActivity(
                context = context,
                intent = intent,
                needsFadeAnimation = false
            )
        }
    }

    private fun bindContactUs(contactUsButton: android.widget.Button) {
        contactUsButton.setOnClickListener {

            Animations().alphaAnimation(0, 1, 350L, contactUsButton)

            AppLinks.sendContactEmail(context as Activity)
        }
    }

    private fun loadStats(
        totalAudioFilesView: TextView,
        collectiveTracksPlayTimeView: TextView,
        playedTracksView: TextView,
        mostPlayedTrackView: TextView,
    ) {
        // The job reference is kept so clearStats can cancel it. A second call replaces the
        // reference without cancelling the earlier job.
        statsJob = scope.launch {

            // All four values are computed on the Default dispatcher before any view is touched.
            val trackCount = TracksListGenerator.getTrackCount().toString()
            val playTime = computePlayTimeDays()
            val playedTracks = countPlayedTracks()
            val maxPlayed = findMostPlayedTrackTitle()

            // views are updated on the main thread
            withContext(Dispatchers.Main) {
                totalAudioFilesView.text = trackCount
                collectiveTracksPlayTimeView.text =
                    playTime + " " + context.getString(R.string.collectiveTracksPlayTimeDays)
                playedTracksView.text = playedTracks
                mostPlayedTrackView.text = maxPlayed
            }
        }
    }


    /**
     * Loops until it has a display string. Each pass rereads the played-tracks table and picks the
     * entry with the highest timesPlayed. If that entry's id is no longer in the track list, the
     * entry is deleted and the next pass picks again.
     */
    private fun findMostPlayedTrackTitle(): String {
        var txt = ""
        while (txt.isEmpty()) {

            val playedTracksList: ArrayList<PlayedTrackObject> = playedTrackDatabase.allTracks
            var maxPlayedTrack: PlayedTrackObject? = null
            if (playedTracksList.isNotEmpty()) {
                maxPlayedTrack = playedTracksList[0]
                // The comparison is strict, so on a tie the earliest entry wins. For counts [A:4,
                // B:7, C:7], the result is B.
                for (playedTrack in playedTracksList) {
                    if (playedTrack.timesPlayed > maxPlayedTrack!!.timesPlayed) {
                        maxPlayedTrack = playedTrack
                    }
                }
            }

            if (maxPlayedTrack != null) {

                val maxPlayedAsTrackObject = TracksListGenerator.findTrackById(maxPlayedTrack.trackId.toLong())
                if (maxPlayedAsTrackObject == null) {
                    Log.d(
                        LOG_TAG,
                        "No maxPlayedAsTrackObject found in tracks list, most likely trackId changed. " +
                                "Removing current maxPlayedTrack ..."
                    )

                    // Deleting the stale entry guarantees progress: each pass either sets txt or
                    // shrinks the table. An empty table then ends the loop through the
                    // not_available branch.
                    playedTrackDatabase.deleteTrack(maxPlayedTrack)

                } else {
                    if (maxPlayedAsTrackObject.title == null) {
                        txt = context.getString(R.string.not_available)
                    } else {
                        // A null artist or the literal "<unknown>" shows the title alone.
                        // Otherwise the artist and title go on separate lines around a tilde, e.g.
                        // "Artist\n ~ \nTitle".
                        txt = if ((maxPlayedAsTrackObject.artist == null) || maxPlayedAsTrackObject.artist == "<unknown>") {
                            maxPlayedAsTrackObject.title.toString()
                        } else {
                            maxPlayedAsTrackObject.artist + "\n ~ \n" + maxPlayedAsTrackObject.title
                        }
                    }

                }
            } else {
                txt = context.getString(R.string.not_available)
            }
        }

        return txt

    }

    /**
     * Sums every track's duration converted from milliseconds to days, then truncates the total.
     * For example, 90,000,000 ms adds 1.0417 days, and a running total of 2.9 days is shown as
     * "2".
     */
    private fun computePlayTimeDays(): String {
        var durationInDays = 0f
        val count = TracksListGenerator.getTrackCount()
        for (i in 0 until count) {
            try {
                // Each duration is divided in floating point, so sub-day lengths still add to the
                // total instead of being lost per track.
                durationInDays += (TracksListGenerator.getDurationAt(i).toInt().toFloat() / 1000 / 3600 / 24)
            } catch (e: Exception) {
                // A failure at one index leaves that track out; the running total is kept.
                e.printStackTrace()
            }
        }
        // Truncation happens once, on the final sum, rather than per track.
        return durationInDays.toInt().toString()
    }

    /**
     * Returns the sum of timesPlayed over all entries, not the number of distinct tracks. Counts
     * 2, 5 and 1 give "8", and an empty table gives "0".
     */
    private fun countPlayedTracks(): String {
        var playedTracksCount = 0
        val playedTracksList: ArrayList<PlayedTrackObject> =
            playedTrackDatabase.allTracks
        if (playedTracksList.isNotEmpty()) {
            for (playedTrack in playedTracksList) {
                playedTracksCount += playedTrack.timesPlayed
            }
        }
        return playedTracksCount.toString()
    }


    fun bindListeners() {
        // The stats load is launched first and runs concurrently while the remaining controls are
        // wired on the calling thread.
        loadStats(
            totalAudioFilesTextView,
            collectiveTracksPlayTimeTextView,
            playedTracksTextView,
            mostPlayedTrackTextView
        )
        bindBackgroundBuilder(backgroundBuilderButton)
        // The two switches below are bound through the companion functions, which take the context
        // explicitly and need no instance state.
        bindCrossFadeSwitch(context, toggleCrossFadeSwitch)
        bindArtistDataPullerSwitch(context, artistDataPullerToggleSwitch)
        bindPreRecordingSwitch(togglePreRecordingDialogSwitch)
        bindArtistClearCache(artistDetailsAndImagesClearCacheButton)
        bindResetAppSettingsClick(resetAppSettings)
        bindPrivacyPolicyClick(privacyPolicyAndCopyrightsButton)
        bindContactUs(contactUsButton)
        bindReviewAppClick(reviewAppButton)
        setAppVersion(playerVersionInfoTextView)
        bindWatchRewardAd(watchRewardAdButton)
        bindPurchaseRemoveAdsClick(purchaseRemoveAdsButton)
    }

    /**
     * Cancels the stats job before closing the database it reads. Resetting lastClickTime lets the
     * first tap after a rebind through bindListeners pass the click window.
     */
    fun clearStats() {
        statsJob?.cancel()
        statsJob = null
        playedTrackDatabase.close()
        lastClickTime = 0
    }

    companion object {

        /**
         * Callable without a SettingsScreen instance. It sets the switch from the stored
         * cross-fade flag and only then attaches the handler, so the initial isChecked assignment
         * does not toggle the flag.
         */
        fun bindCrossFadeSwitch(
            context: Context,
            toggleCrossFadeSwitch: android.widget.Switch
        ) {
            // The buttonView and isChecked parameters are accepted but unused. The next state
            // always comes from LocalStorage, so the switch and the stored flag are kept in step
            // by flipping the stored value.
            fun onCrossFadeToggled(
                toggleCrossFadeSwitch: android.widget.Switch,
                context: Context,
                buttonView: CompoundButton?,
                isChecked: Boolean,
            ) {
                Animations().alphaAnimation(0, 1, 350L, toggleCrossFadeSwitch)

                if (LocalStorage.isCrossFadeEnabled(context)) {
                    LocalStorage.setCrossFadeEnabled(context,false)
                    toggleCrossFadeSwitch.text = context.getString(R.string.toggleCrossFadeButtonOff)
                    toggleCrossFadeSwitch.alpha = 0.30f
                    toggleCrossFadeSwitch.isChecked = false
                } else {
                    LocalStorage.setCrossFadeEnabled(context,true)
                    toggleCrossFadeSwitch.text = context.getString(R.string.toggleCrossFadeButtonOn)
                    toggleCrossFadeSwitch.alpha = 1.0f
                    toggleCrossFadeSwitch.isChecked = true
                }
            }

            if (LocalStorage.isCrossFadeEnabled(context)) {
                toggleCrossFadeSwitch.text = context.getString(R.string.toggleCrossFadeButtonOn)
                toggleCrossFadeSwitch.alpha = 1.0f
                toggleCrossFadeSwitch.isChecked = true
            } else {
                toggleCrossFadeSwitch.text = context.getString(R.string.toggleCrossFadeButtonOff)
                toggleCrossFadeSwitch.alpha = 0.30f
                toggleCrossFadeSwitch.isChecked = false
            }
            toggleCrossFadeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                onCrossFadeToggled(
                    toggleCrossFadeSwitch,
                    context,
                    buttonView,
                    isChecked
                )
            }
        }

        /**
         * Works like bindCrossFadeSwitch, but the flag lives in ArtistDetailsPreferences as an
         * integer where 1 means on.
         */
        fun bindArtistDataPullerSwitch(
            context: Context,
            artistDataPullerToggleSwitch: android.widget.Switch,
        ) {

            fun onArtistDataPullerToggled(
                artistDataPullerToggleSwitch: android.widget.Switch,
                artistDetailsPullerDataBase: ArtistDetailsPreferences,
                context: Context,
                buttonView: CompoundButton?,
                isChecked: Boolean,
            ) {
                Animations().alphaAnimation(0, 1, 350L, artistDataPullerToggleSwitch)

                // Any stored value other than 1 counts as off, so this branch turns it on and
                // writes 1.
                if (artistDetailsPullerDataBase.getIsItOn(context) == 1) {
                    artistDetailsPullerDataBase.setIsItOn(context, 0)
                    artistDataPullerToggleSwitch.text =
                        context.getString(R.string.searchForArtistInfoOptionFalse)
                    artistDataPullerToggleSwitch.alpha = 0.30f
                    artistDataPullerToggleSwitch.isChecked = false
                } else {
                    artistDetailsPullerDataBase.setIsItOn(context, 1)
                    artistDataPullerToggleSwitch.text =
                        context.getString(R.string.searchForArtistInfoOptionTrue)
                    artistDataPullerToggleSwitch.alpha = 1.0f
                    artistDataPullerToggleSwitch.isChecked = true
                }
            }

            // One preferences object is created per bind and captured by the listener, so every
            // toggle reads and writes through the same instance.
            val artistDetailsPullerDataBase = ArtistDetailsPreferences()
            if (artistDetailsPullerDataBase.getIsItOn(context) == 1) {
                artistDataPullerToggleSwitch.text = context.getString(R.string.searchForArtistInfoOptionTrue)
                artistDataPullerToggleSwitch.alpha = 1.0f
                artistDataPullerToggleSwitch.isChecked = true
            } else {
                artistDataPullerToggleSwitch.text =
                    context.getString(R.string.searchForArtistInfoOptionFalse)
                artistDataPullerToggleSwitch.alpha = 0.30f
                artistDataPullerToggleSwitch.isChecked = false
            }
            // The handler is attached after the initial state is drawn above, so that setup does
            // not flip the stored value.
            artistDataPullerToggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                onArtistDataPullerToggled(
                    artistDataPullerToggleSwitch,
                    artistDetailsPullerDataBase,
                    context,
                    buttonView,
                    isChecked
                )
            }
        }
    }

}
