/*
 * Counts app starts through InAppReview.evaluatePrompt. It then uses the main looper's fake clock
 * to check that the fifth start shows the review dialog 15 seconds later. Once that dialog's
 * positive button is pressed, a later start shows no new dialog.
 */
package app.ui

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppStart
import testsupport.MediaHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InAppReviewTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun toPlayer() = AppStart.toPlayer().get()

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun fifthStartAsksForAReviewFifteenSecondsLaterAndNeverAgainOnceWritten() {
        repeat(4) { InAppReview(context).evaluatePrompt() } // four earlier starts
        // Kept so the prompt can be proved to be a new dialog and not one left from earlier.
        val before = ShadowDialog.getLatestDialog()
        val player = toPlayer()
        // Advances the looper's clock by 15 seconds, so the delayed prompt runs without any real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(before, prompt)
        assertEquals(player.getString(R.string.inAppReviewMessage),
            prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The test treats pressing the positive button as the review being written.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The next start (as PlayMusicActivity evaluates it) asks no more.
        InAppReview(player).run { evaluatePrompt(); checkAndShow() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // No new dialog appeared: the latest one is still the first prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }
}
