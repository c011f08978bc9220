/*
 * Fills a settings screen with playback statistics and wires its buttons to stored preferences and
 * actions. initiate() first launches a background coroutine that reads track counts, total
 * duration and play history, then writes the results to the stats TextView on the main thread. It
 * then sets up each button synchronously: it shows the stored state and installs a click listener
 * that flips the stored value and restyles the button, or opens an activity, a dialog or a
 * cache-clearing action. All handlers share the stored context, and onDestroy() cancels the
 * coroutine scope when the screen goes away.
 */
package com.zennerel.ui_handles.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.zennerel.activities.BackgroundBuilderActivity
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.common.misc.RateSuggestionsAndPrivacyPolicyServices
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.local_database.ArtistDetailsPullerDataBase
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.local_database.PlayedTracksDataBase
import com.zennerel.core.local_database.models.PlayedTrackObject
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.example.awesomedialog.AwesomeDialog
import com.example.awesomedialog.body
import com.example.awesomedialog.icon
import com.example.awesomedialog.onNegative
import com.example.awesomedialog.onPositive
import com.example.awesomedialog.title
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes views that are already inflated, so it only binds them. The context must be an Activity,
 * because the cache-clear and privacy buttons cast it to Activity before showing dialogs.
 */
class SettingsUI(
    context: Context,
    private val playerStatsTextView: TextView,
    private val artistDataPullerToggleButton: Button,
    private val artistDetailsAndImagesClearCacheButton: Button,
    private val backgroundBuilderButton: Button,
    private val togglePreRecordingDialogButton: Button,
    private val toggleCrossFadeButton: Button,
    private val privacyPolicyAndCopyrightsButton: Button
) {

    private val tag = "SettingsUI"
    private val animation = Animations()
    private val localStorage = LocalStorage()
    private val artistDetailsPullerDataBase = ArtistDetailsPullerDataBase()
    private var context = context

    // Coroutine jobs
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * Holds only the stats coroutine, so onDestroy can cancel it explicitly before the whole scope
     * is torn down.
     */
    private var job: Job? = null


    // initiate toggles
    fun initiate() {

        // The stats load runs on Dispatchers.Default and does not block the button setup below,
        // which finishes on the calling thread before the statistics arrive.
        getAndSetMediaPlayerStats(playerStatsTextView)

        // background builder open
        backgroundBuilderOpen(backgroundBuilderButton)

        // get and set Artist Details puller
        artistDataPullerToggle(artistDataPullerToggleButton)

        // clear details and images cache
        artistDetailsAndImagesClearCache(artistDetailsAndImagesClearCacheButton)

        // toggle pre recording dialog
        togglePreRecordingDialog(togglePreRecordingDialogButton)

        // toggle crossfade feature
        toggleCrossFadeFeature(toggleCrossFadeButton)

        // privacy policy and copyrights alert
        privacyPolicyAndCopyrights(privacyPolicyAndCopyrightsButton)

    }

    /**
     * Cancelling the scope is final: a later initiate() on the same instance would launch into a
     * cancelled scope, and its stats coroutine would never run, so a new SettingsUI is needed per
     * screen.
     */
    fun onDestroy() {
        job?.cancel()
        scope.cancel()
    }

    private fun getAndSetMediaPlayerStats(textView: TextView) {

        // The four reads run one after another on a background thread; only the view updates
        // switch to Main, since Android views may only be touched there.
        job = scope.launch {
            // get total audio files
            val getTotalAudioFiles = WexTracksLoader.getTotalTracks().toString()

            // get total collective play time for all tracks
            val getTotalDurationOfAllTracks = getTotalDurationOfTracksInDays()

            // get total tracks played
            val totalPlayedTracks = getTotalTracksPlayed()

            // get most played track
            val getMostPlayedTrack = getMostPlayedTrack()

            // set text views on main thread
            withContext(Dispatchers.Main) {

                // Assigning text first replaces any earlier content; the appends that follow add
                // one labelled line each, and the last one carries no trailing newline.
                textView.text = context.getString(R.string.totalAudioFiles) + " " + getTotalAudioFiles + "\n"
                textView.append(context.getString(R.string.collectiveTracksPlayTime) + " " + getTotalDurationOfAllTracks + " " + context.getString(R.string.collectiveTracksPlayTimeDays) + "\n")
                textView.append(context.getString(R.string.playedTracks) + " " + totalPlayedTracks + "\n")
                textView.append(context.getString(R.string.mostPlayedTrack) + "\n" + getMostPlayedTrack)

            }

        }

    }

    /**
     * Sums every track's duration, converted from milliseconds to days, and formats the total with
     * two decimals. For example, one 3,600,000 ms track gives 3600000/1000/3600/24 ≈ 0.0417, shown
     * as "0.04". With zero tracks the loop is skipped and the result is "0.00".
     */
    private fun getTotalDurationOfTracksInDays(): String {
        val totalTracks = WexTracksLoader.getTotalTracks()
        var totalTime = 0F

        for (i in 0 until totalTracks) {
            try {
                // toInt() drops any fraction before the float division. A track whose duration
                // lookup throws is logged and left out of the total rather than ending the whole
                // sum.
                val currentTrackTime = WexTracksLoader.getDurationOfTrack(i).toInt().toFloat() / 1000 / 3600 / 24
                totalTime += currentTrackTime
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.2f", totalTime)
    }

    /**
     * Finds the played-track record with the highest play count by a linear scan. When the history
     * is empty, both the title and the count stay as the "not available" string.
     */
    private fun getMostPlayedTrack(): String {
        var timesPlayed = context.getString(R.string.not_available)
        var trackTitle = context.getString(R.string.not_available)
        val gotAllTracks = PlayedTracksDataBase.getAllTacks()

        var data: PlayedTrackObject? = null

        if (gotAllTracks.isNotEmpty()) {

            // Seeding with the first record guarantees that data is non-null inside the loop,
            // which the !! relies on. Because the comparison is strict, ties keep the earliest
            // record in the list.
            data = gotAllTracks[0]

            for (i in gotAllTracks) {
                if (i.timesPlayed > data!!.timesPlayed) {
                    data = i
                } // end of if statement
            } // end of for

        } // end of if

        data?.let {
            timesPlayed = it.timesPlayed.toString()
            // The record stores only a MediaStore id, so the title is looked up on the device. If
            // the track no longer exists, " - " is shown while the stored count is kept.
            val getDeviceTrack = WexTracksLoader.getTrackByMediaStoreId(it.trackId)
            trackTitle = getDeviceTrack?.title  ?: " - "
        }

        return "$trackTitle\n" + context.getString(R.string.timesPlayed) + " $timesPlayed"
    }

    /**
     * Adds up timesPlayed across every history record, so it counts total plays, not distinct
     * tracks. An empty history returns "0".
     */
    private fun getTotalTracksPlayed(): String {
        var output = 0
        val gotAllTracks = PlayedTracksDataBase.getAllTacks()

        if (gotAllTracks.isNotEmpty()) {

            for (i in gotAllTracks) { output += i.timesPlayed }

        } // end of if

        return output.toString()
    }

    private fun backgroundBuilderOpen(backgroundBuilderButton: Button) {
        backgroundBuilderButton.setOnClickListener {
            val intent = Intent(context, BackgroundBuilderActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * A stored value of 1 means the artist details puller is on, and any other value means off.
     * The button is drawn at full opacity when on and dimmed to 0.3 when off.
     */
    private fun artistDataPullerToggle(artistDetailsPullerButton: Button) {

        // set the button initially
        if (artistDetailsPullerDataBase.getArtistDetailsPuller(context) == 1) {
            artistDetailsPullerButton.text = context.getString(R.string.searchForArtistInfoOptionTrue)
            artistDetailsPullerButton.alpha = 1F
        } else {
            artistDetailsPullerButton.text = context.getString(R.string.searchForArtistInfoOptionFalse)
            artistDetailsPullerButton.alpha = 0.3F
        } // finish initially set button

        artistDetailsPullerButton.setOnClickListener {
            animation.alphaAnimation(0, 1, 400, artistDetailsPullerButton)

            // The click reads the stored value again rather than the button state, so the toggle
            // always flips whatever is actually persisted.
            when (artistDetailsPullerDataBase.getArtistDetailsPuller(context)) {
                1 -> {
                    artistDetailsPullerDataBase.setArtistDetailsPuller(context, 0)
                    artistDetailsPullerButton.text = context.getString(R.string.searchForArtistInfoOptionFalse)
                    artistDetailsPullerButton.alpha = 0.3F
                }
                else -> {
                    artistDetailsPullerDataBase.setArtistDetailsPuller(context, 1)
                    artistDetailsPullerButton.text = context.getString(R.string.searchForArtistInfoOptionTrue)
                    artistDetailsPullerButton.alpha = 1F
                }
            }
        }

    }

    /**
     * Asks for confirmation first. Only the positive action clears the artist details cache, the
     * cached images and the rate notification keeper, then shows a toast. The negative action does
     * nothing but close the dialog.
     */
    private fun artistDetailsAndImagesClearCache(artistDetailsAndImagesClearButton: Button) {

        artistDetailsAndImagesClearButton.setOnClickListener {

            animation.alphaAnimation(0, 1, 400, artistDetailsAndImagesClearButton)

            // This cast throws if the class was built with a non-Activity context.
            AwesomeDialog.build(context as Activity) // context as Activity
                    .title(context.getString(R.string.clearArtistDetailsAndImagesCacheTitle))
                    .body(context.getString(R.string.clearArtistDetailsAndImagesCacheInfo))
                    .icon(R.drawable.ic_launcher_transparent)
                    .onPositive(context.getString(R.string.continueText)) {

                        ArtistDetailsCache().clearArtistDetailsCache(context) // clear all cached artist details

                        ImageManager.clearCachedImages(context) // clear all images from the cache directory

                        RateSuggestionsAndPrivacyPolicyServices.clearRateNotificationKeeper(context) // clear rate and notification dialog keep

                        Commons.showToast(
                                context,
                                context.getString(R.string.clearArtistDetailsAndImagesCacheToastMessage)
                        )
                    }
                    .onNegative(context.getString(R.string.cancelRecording)) {}

        } // end of set OnClickListener

    }

    private fun togglePreRecordingDialog(togglePreRecordingDialogButton: Button) {

        // Uses the same pattern as the artist puller toggle, but with a stored boolean: true shows
        // the "will show" label at full opacity, and false shows the "won't show" label dimmed.
        if (localStorage.getShowRecordingDialog(context)) {
            togglePreRecordingDialogButton.text = context.getString(R.string.recordingDialogWillShow)
            togglePreRecordingDialogButton.alpha = 1F
        } else {
            togglePreRecordingDialogButton.text = context.getString(R.string.recordingDialogWontShow)
            togglePreRecordingDialogButton.alpha = 0.3F
        }

        togglePreRecordingDialogButton.setOnClickListener {
            animation.alphaAnimation(0, 1, 400, togglePreRecordingDialogButton)

            // The stored flag is re-read on each click so that the new value is its inverse.
            if (localStorage.getShowRecordingDialog(context)) {
                localStorage.setShowRecordingDialog(context, false)
                togglePreRecordingDialogButton.text = context.getString(R.string.recordingDialogWontShow)
                togglePreRecordingDialogButton.alpha = 0.3F
            } else {
                localStorage.setShowRecordingDialog(context, true)
                togglePreRecordingDialogButton.text = context.getString(R.string.recordingDialogWillShow)
                togglePreRecordingDialogButton.alpha = 1F
            }
        }

    }

    /**
     * Mirrors the pre-recording toggle for the crossfade preference: the initial label and opacity
     * come from storage, and each click inverts the stored boolean.
     */
    private fun toggleCrossFadeFeature(toggleCrossFadeButton: Button) {

        if (localStorage.getCrossFadeEnabled(context)) {
            toggleCrossFadeButton.text = context.getString(R.string.toggleCrossFadeButtonOn)
            toggleCrossFadeButton.alpha = 1F
        } else {
            toggleCrossFadeButton.text = context.getString(R.string.toggleCrossFadeButtonOff)
            toggleCrossFadeButton.alpha = 0.3F
        }

        toggleCrossFadeButton.setOnClickListener {
            animation.alphaAnimation(0, 1, 400, toggleCrossFadeButton)

            if (localStorage.getCrossFadeEnabled(context)) {
                localStorage.setCrossFadeEnabled(context, false)
                toggleCrossFadeButton.text = context.getString(R.string.toggleCrossFadeButtonOff)
                toggleCrossFadeButton.alpha = 0.3F
            } else {
                localStorage.setCrossFadeEnabled(context, true)
                toggleCrossFadeButton.text = context.getString(R.string.toggleCrossFadeButtonOn)
                toggleCrossFadeButton.alpha = 1F
            }
        }

    }

    private fun privacyPolicyAndCopyrights(privacyPolicyAndCopyrightsButton: Button) {

        privacyPolicyAndCopyrightsButton.setOnClickListener {

            animation.alphaAnimation(0, 1, 400, privacyPolicyAndCopyrightsButton)

            // Like the cache dialog, this needs the context to be an Activity.
            RateSuggestionsAndPrivacyPolicyServices.showPrivacyPolicyAndCopyrights(context as Activity) // context as Activity


        }
    }

}
