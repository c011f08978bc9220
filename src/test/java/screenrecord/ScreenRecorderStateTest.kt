/*
 * Exercises screen recording from the record button on the now-playing tab, with Robolectric
 * standing in for the system: the notice dialog, the capture activity and its result.
 * grantedCapture builds a result whose projection is a dynamic proxy behind a local Binder, so the
 * app can start recording without a real projection. One test records and stops, then checks the
 * ending dialog, the saved-video notification and that its content URI can be queried. The other
 * turns the notice off in settings and checks that a refused or empty capture result leaves
 * ScreenRecorderState inactive.
 */
package screenrecord

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.widget.ImageButton
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import app.settings.SettingsScreenTest
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppStart
import testsupport.MediaHost
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ScreenRecorderStateTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun toPlayer() = AppStart.toPlayer().get()

    /**
     * Makes the package manager report a microphone before each test.
     */
    @Before
    fun deviceHasAMicrophone() = shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)

    @After
    fun tearDown() = AppStart.reset()

    /** The system's answer when the user allows the screen capture: a projection token. */
    private fun grantedCapture(): Intent {
        // Each proxy method returns true when its return type is boolean and null for any
        // non-primitive type. For int it returns its first argument, or 0 when there is none, so
        // an int method called with 7 gives 7.
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> args?.firstOrNull() ?: 0
                else -> null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface for this descriptor return the proxy itself,
        // so IMediaProjection.Stub.asInterface uses it directly instead of making a remote call.
        val token = Binder().apply { attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR) }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    private fun recordButtonOnNowPlaying(player: PlayMusicActivity): ImageButton {
        shadowOf(player).clickMenuItem(R.id.nowPlayingMenu)
        // Idled so the tab's views exist before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return player.findViewById(R.id.recordScreenButton)
    }

    @Test
    fun recordButtonRecordsTheScreenAndNotifiesTheSavedVideo() {
        val player = toPlayer()
        val record = recordButtonOnNowPlaying(player)
        record.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The user agrees to the notice; from here the record button blinks until the recording
        // stops, so the looper runs only the button's message until then.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()
        val capture = shadowOf(player).nextStartedActivityForResult
        // Replays the capture activity's answer as granted, carrying the fake projection.
        shadowOf(player).receiveResult(capture.intent, Activity.RESULT_OK, grantedCapture())
        assertTrue(ScreenRecorderState.isRecordingActive)

        record.performClick()
        // The second click stops the recording; idle lets the work posted by the stop run, so the
        // ending dialog and the notification appear.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ScreenRecorderState.isRecordingActive)
        assertEquals(player.getString(R.string.recordingShortVideoEnded),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The saved-video notification is looked up by the id the app posts it under.
        val saved = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(668)
        val open = shadowOf(saved.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/*", open.type)
        assertTrue(open.data!!.path!!.endsWith(".mp4"))
        // A viewer reads it through the app's provider, with the read grant.
        assertEquals("content", open.data!!.scheme)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        context.contentResolver.query(open.data!!, null, null, null, null)!!.use { assertTrue(it.moveToFirst()) }
    }

    @Test
    fun withTheNoticeOffTheCaptureIsAskedAtOnceAndARefusedOrFailedCaptureLeavesTheButtonIdle() {
        val player = toPlayer()
        val settings = SettingsScreenTest.openSettings(player)
        settings.findViewById<Switch>(R.id.toggleRecordingDialogSwitch).performClick()
        settings.finish()

        val dialogBefore = ShadowDialog.getLatestDialog()
        val record = recordButtonOnNowPlaying(player)
        record.performClick()
        // The latest dialog is unchanged, so no notice was opened and the capture request was
        // started straight away.
        assertEquals(dialogBefore, ShadowDialog.getLatestDialog())
        val capture = shadowOf(player).nextStartedActivityForResult.intent
        assertEquals(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, capture.component)

        // The user refuses the capture: nothing records.
        shadowOf(player).receiveResult(capture, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ScreenRecorderState.isRecordingActive)

        // Allowed, but the system hands over no projection: the recorder reports the error.
        record.performClick()
        // RESULT_OK, but the empty Intent carries no projection binder.
        shadowOf(player).receiveResult(shadowOf(player).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ScreenRecorderState.isRecordingActive)
        // No saved-video notification follows the failed start.
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(668))
    }
}
