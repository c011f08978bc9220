/*
 * Runs SplashScreenActivity through the first-start setup steps and checks what they save in
 * LocalStorage and how many tracks TracksListGenerator then holds. It also checks that a splash
 * left early starts no activity and leaves no pending main-looper task. step reads the shown
 * step's title from the first child of the setup container, next presses its Next button, and
 * waitForStep runs the app until a given title appears. A new device has the library installed and
 * the media browser service bound, with no permission granted. The second launch in one test
 * follows AppStart.reset and still finds the first run's answers.
 */
package com.zennerel.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import app.setup.dialog.AppSetupDialogData
import app.tracks.TracksListGenerator
import com.hbb20.CountryCodePicker
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppStart
import testsupport.DeviceMediaLibrary
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    /** The title of the setup step shown, or null while none is. */
    private fun step(splash: Activity): String? =
        ((splash.findViewById<ViewGroup>(R.id.playerSetupDialogLinearLayout).getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString()

    private fun next(splash: Activity) = splash.findViewById<View>(R.id.setupDialogNextButton).performClick()

    /**
     * assertTrue fails when runUntil returns false, i.e. the step never appeared.
     */
    private fun waitForStep(splash: Activity, title: Int) = assertTrue(AppStart.runUntil { step(splash) == splash.getString(title) })

    /** A new device: the library and the media service are there, no permission is granted yet. */
    private fun newDevice() {
        DeviceMediaLibrary.install()
        AppStart.bindMediaBrowserService()
    }

    @Test
    fun newDeviceGoesThroughTheSetupAndSavesTheAnswers() {
        newDevice()
        val splash = AppStart.launchSplash().get()
        waitForStep(splash, R.string.setupWelcomeTitle)
        next(splash)
        // One click leaves cross fade disabled, as asserted below.
        splash.findViewById<Switch>(R.id.toggleCrossFadeSwitch).performClick()
        splash.findViewById<CountryCodePicker>(R.id.radioSetupDialogCountyCodePicker).setCountryForNameCode("DE")
        next(splash)
        waitForStep(splash, R.string.setupPermissionsTitle)
        next(splash)
        // Answers the system permission request as granted.
        AppStart.answerPermissionRequest(splash, grant = true)
        waitForStep(splash, R.string.setupDoneTitle)
        next(splash)
        AppStart.followToPlayer()

        // The first field follows the permission answer (false in the refusal test), and the
        // second is the picked country code.
        assertEquals(AppSetupDialogData(true, "DE"), LocalStorage.getAppSetupDialogData(splash))
        assertTrue(LocalStorage.isAppSetupDialogWasDone(splash))
        assertFalse(LocalStorage.isCrossFadeEnabled(splash))
        // With permission granted, the scan finds all three library tracks.
        assertEquals(3, TracksListGenerator.getTrackCount())
    }

    @Test
    fun refusedPermissionsAreSavedAndTheNextStartAsksOnlyForThem() {
        newDevice()
        val first = AppStart.launchSplash().get()
        waitForStep(first, R.string.setupWelcomeTitle)
        // Three Next presses pass the welcome, options and permissions steps without changing any
        // option.
        next(first)
        next(first)
        next(first)
        AppStart.answerPermissionRequest(first, grant = false)
        waitForStep(first, R.string.setupDoneTitle)
        next(first)
        AppStart.followToPlayer()
        // Nothing was picked, so the country stays US.
        assertEquals(AppSetupDialogData(false, "US"), LocalStorage.getAppSetupDialogData(first))
        assertTrue(LocalStorage.isAppSetupDialogWasDone(first))
        // No permission, so no tracks were scanned.
        assertEquals(0, TracksListGenerator.getTrackCount())

        AppStart.reset()
        val second = AppStart.launchSplash().get()
        // Setup is recorded as done, so this start goes straight to the permissions step.
        waitForStep(second, R.string.setupPermissionsTitle)
        next(second)
        AppStart.answerPermissionRequest(second, grant = true)
        AppStart.followToPlayer()
        // Only the permission field changes; the country is kept from the first start.
        assertEquals(AppSetupDialogData(true, "US"), LocalStorage.getAppSetupDialogData(second))
        assertEquals(3, TracksListGenerator.getTrackCount())
    }

    @Test
    fun splashLeftBeforeItsDelayEndsOpensNoPlayer() {
        AppStart.host()
        AppStart.setupDone()
        val splash = AppStart.launchSplash()
        // Ends the splash before its delay runs out.
        splash.get().finish()
        splash.pause().stop().destroy()
        // Waits with a limit of 4000; false means no activity was started in that time.
        assertFalse(AppStart.runUntil(4000) { shadowOf(splash.get().application).peekNextStartedActivity() != null })
    }

    @Test
    fun splashLeftWhileItWaitsForPermissionsLeavesNothingPending() {
        newDevice()
        val splash = AppStart.launchSplash()
        waitForStep(splash.get(), R.string.setupWelcomeTitle)
        repeat(3) { next(splash.get()) }
        splash.get().finish()
        splash.pause().stop().destroy()
        // The condition never holds, so this only lets time pass up to its limit.
        AppStart.runUntil(4000) { false }
        // Duration.ZERO means no task is still scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
