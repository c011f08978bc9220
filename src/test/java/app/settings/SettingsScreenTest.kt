/*
 * Drives the settings screen opened from the player's menu. It covers the listening stats taken
 * from the played-tracks database, the three switches and what they store, clearing the cache, and
 * resetting the app back to the setup dialog. It also covers the policy, mail and store buttons
 * with the version line, and leaving through the back menu item or the back key. Settings is built
 * from the intent the player actually started, and the companion helpers for opening settings and
 * confirming a dialog are shared with other tests.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.tracks.TracksListGenerator
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.SettingsActivity
import com.zennerel.activities.SplashScreenActivity
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.local_database.ArtistDetailsPreferences
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.local_database.PlayedTracksDatabase
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppStart
import testsupport.MediaHost
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun toPlayer() = AppStart.toPlayer().get()

    @After
    fun tearDown() = AppStart.reset()

    companion object {
        /** The user picks Settings in the player's menu; the system creates the screen it starts. */
        fun openSettings(player: PlayMusicActivity): SettingsActivity {
            shadowOf(player).clickMenuItem(R.id.settingsMenu)
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(SettingsActivity::class.java.name, started.component!!.className)
            // Building from the intent that was started keeps whatever the player put into it.
            return Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        }

        /** Presses the positive button of the dialog on top. */
        fun confirmDialog(): AlertDialog {
            // Idles first so that the dialog the click posted is showing before it is fetched.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idles again so that the confirm action's work has run before the caller checks its
            // results.
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }
    }

    private fun text(settings: SettingsActivity, id: Int) = settings.findViewById<TextView>(id).text.toString()

    @Test
    fun statsShowTheLibraryAndThePlayedTracks() {
        val player = toPlayer()
        PlayedTracksDatabase(context).run {
            // Dusk (id 1) played twice, Sunrise (id 3) once
            listOf(1L, 1L, 3L).forEach { addPlayedTrack(TracksListGenerator.findTrackById(it)) }
            close()
        }
        val settings = openSettings(player)
        // Three plays are recorded in all. The count is waited for because the screen fills it in
        // later.
        assertTrue(AppStart.runUntil { text(settings, R.id.playedTracksTextView) == "3" })
        // The hosted library has three tracks.
        assertEquals("3", text(settings, R.id.totalAudioFilesTextView))
        assertEquals("0 days", text(settings, R.id.collectiveTracksPlayTimeTextView))
        // Dusk leads with two plays and is shown as artist, a " ~ " line and title; Nox is Dusk's
        // artist.
        assertEquals("Nox\n ~ \nDusk", text(settings, R.id.mostPlayedTrackTextView))
        // All three lines are shown.
        assertEquals(3, settings.findViewById<TextView>(R.id.mostPlayedTrackTextView).layout.lineCount)
    }

    @Test
    fun mostPlayedRecordOfATrackNoLongerInTheLibraryIsDroppedForTheNext() {
        val player = toPlayer()
        // A copy of track 2 under id 99, which the library lacks; its five plays beat Sunrise's
        // single play.
        val gone = TracksListGenerator.findTrackById(2).copy(id = 99)
        PlayedTracksDatabase(context).run {
            repeat(5) { addPlayedTrack(gone) }
            addPlayedTrack(TracksListGenerator.findTrackById(3))
            close()
        }
        val settings = openSettings(player)
        // The record of the missing track is passed over, and the next one, Sunrise by Alba, is
        // shown.
        assertTrue(AppStart.runUntil { text(settings, R.id.mostPlayedTrackTextView) == "Alba\n ~ \nSunrise" })
        // Afterwards only Sunrise's record remains, so the missing track's rows are deleted and
        // not just skipped.
        assertEquals(listOf(3), PlayedTracksDatabase(context).allTracks.map { it.trackId })
    }

    @Test
    fun switchesStoreTheirSettings() {
        val settings = openSettings(toPlayer())
        val crossFade = settings.findViewById<Switch>(R.id.toggleCrossFadeSwitch)
        val artistInfo = settings.findViewById<Switch>(R.id.artistDataPullerToggleSwitch)
        val recordingDialog = settings.findViewById<Switch>(R.id.toggleRecordingDialogSwitch)
        // All three switches start on; one click each turns them off.
        listOf(crossFade, artistInfo, recordingDialog).forEach { assertTrue(it.isChecked); it.performClick() }

        assertFalse(LocalStorage.isCrossFadeEnabled(context))
        // Artist info is stored as an int, with 0 meaning off.
        assertEquals(0, ArtistDetailsPreferences().getIsItOn(context))
        assertFalse(LocalStorage.isShowRecordingDialog(context))
        assertEquals(settings.getString(R.string.toggleCrossFadeButtonOff), crossFade.text)
        assertEquals(settings.getString(R.string.searchForArtistInfoOptionFalse), artistInfo.text)
        assertEquals(settings.getString(R.string.recordingDialogWontShow), recordingDialog.text)

        // A second click turns crossfade back on, so the switch works in both directions.
        crossFade.performClick()
        assertTrue(LocalStorage.isCrossFadeEnabled(context))
        assertTrue(crossFade.isChecked)
    }

    @Test
    fun clearCacheEmptiesArtistDetailsAndImagesAndTheReviewCount() {
        val player = toPlayer()
        ArtistDetailsCache().setArtistDetails(context, ArtistDetails().apply { artist = "Someone"; artistInfo = "bio" })
        // A review count stored under didInAppReview, to show that clearing the cache removes it
        // too.
        context.getSharedPreferences("didInAppReview", 0).edit().putInt("didInAppReview", 2).commit()
        // A file placed in the image disk cache folder of the app's cache, so that its removal can
        // be checked.
        val cachedImage = File(context.cacheDir, "image_manager_disk_cache/cached.0").apply { parentFile!!.mkdirs(); writeText("x") }

        val settings = openSettings(player)
        settings.findViewById<Button>(R.id.clearArtistDetailsAndImagesCacheButton).performClick()
        confirmDialog()

        // Clearing keeps the Someone entry, so it is still returned, but its info is emptied.
        assertEquals("", ArtistDetailsCache().getArtistDetails(context, "Someone")!!.artistInfo)
        assertFalse(context.getSharedPreferences("didInAppReview", 0).contains("didInAppReview"))
        // The image file is removed later, so the test waits for it.
        assertTrue(AppStart.runUntil { !cachedImage.exists() })
        assertEquals(settings.getString(R.string.clearArtistDetailsAndImagesCacheToastMessage),
            settings.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun resetAppSettingsLeadsToTheSetupDialog() {
        val settings = openSettings(toPlayer())
        settings.findViewById<Button>(R.id.resetAppSettings).performClick()
        confirmDialog()

        // Reset clears both the setup-done flag and the stored setup answers.
        assertFalse(LocalStorage.isAppSetupDialogWasDone(context))
        assertNull(LocalStorage.getAppSetupDialogData(context))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, started.component!!.className)
        // The splash is launched from the intent the reset started, as the system would launch it.
        val splash = AppStart.launchSplash(started).get()
        val dialog = splash.findViewById<LinearLayout>(R.id.playerSetupDialogLinearLayout)
        // The first setup step appears later, seen once a setupDialogNextButton exists in the
        // splash screen.
        assertTrue(AppStart.runUntil { splash.findViewById<View>(R.id.setupDialogNextButton) != null })
        assertEquals(View.VISIBLE, dialog.visibility)
    }

    @Test
    fun linksOpenThePolicyTheMailAndTheStorePageAndTheVersionIsShown() {
        val settings = openSettings(toPlayer())
        assertEquals("1.7.0V104 \u25e6 RELEASE", text(settings, R.id.playerVersionInfoTextView))

        settings.findViewById<Button>(R.id.privacyPolicyAndCopyrightsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val policy = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(settings.getString(R.string.privacyPolicyAndCopyrights),
            policy.findViewById<TextView>(android.R.id.message)!!.text.toString())

        settings.findViewById<Button>(R.id.contactUsButton).performClick()
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:"), mail.data)
        // The mail intent carries its recipient as an EXTRA_EMAIL array with one entry.
        assertEquals(listOf("contact@app.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        settings.findViewById<Button>(R.id.reviewAppButton).performClick()
        val store = shadowOf(settings).nextStartedActivity
        // The review button opens the store page for this app's package.
        assertEquals(Uri.parse("market://details?id=com.zennerel.music_player"), store.data)
    }

    @Test
    fun backThroughTheMenuOrTheKeyClosesSettings() {
        val player = toPlayer()
        val byMenu = openSettings(player)
        shadowOf(byMenu).clickMenuItem(R.id.backButtonMenu)
        // The menu path is checked only after 250 ms of main-looper time has passed, while the
        // back key is checked at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(byMenu.isFinishing)

        val byKey = openSettings(player)
        byKey.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(byKey.isFinishing)
    }
}
