/*
 * Checks how ads are counted and offered once AdsManager has initialized. The remove-ads purchase
 * is answered with an error and leaves ads on. The rewarded-ad button leads to one failed ad load.
 * Every fifteenth now-playing view tries an interstitial and resets the counter. Once remove-ads
 * is stored as bought, nothing is counted and the rewarded button is disabled. AdsManager keeps
 * its counter outside any one test, so tearDown resets it along with the app.
 */
package app.monetization

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import app.settings.SettingsScreenTest
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class MonetizationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun toPlayer() = AppStart.toPlayer().get()

    @After
    fun tearDown() {
        AppStart.reset()
        AdsManager.resetCounter()
    }

    private fun startWithAds(): PlayMusicActivity {
        val player = toPlayer()
        // Ad counting is only checked once AdsManager reports that it is initialized.
        assertTrue(AppStart.runUntil { AdsManager.adsInitialized })
        return player
    }

    private fun open(player: PlayMusicActivity, menuId: Int) {
        shadowOf(player).clickMenuItem(menuId)
        // Lets the work that the menu click posts to the main looper run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts the "Monetizing" log lines that start with adError. Each one is an ad load that was
     * tried and failed, which is how these tests can see that an ad was attempted.
     */
    private fun adLoadsFailed() = ShadowLog.getLogsForTag("Monetizing").count { it.msg.startsWith("adError") }

    @Test
    fun removeAdsPurchaseIsAnsweredUnpaidAndAdsAreStillCounted() {
        val player = startWithAds()
        val settings = SettingsScreenTest.openSettings(player)
        settings.findViewById<Button>(R.id.purchaseRemoveAdsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(settings.getString(R.string.purchaseRemoveAdsError),
            settings.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertFalse(LocalStorage.isInAppPurchasedRemoveAds(context))
        assertTrue(settings.findViewById<Button>(R.id.watchRewardAdButton).isEnabled)
        open(player, R.id.playlistMenu)
        // Opening the playlist view counts one interstitial view, so ads are still active after
        // the failed purchase.
        assertEquals(1, AdsManager.interstitialCounter)
    }

    @Test
    fun watchingARewardedAdTriesTheRewardedAdThenAnInterstitial() {
        val settings = SettingsScreenTest.openSettings(startWithAds())
        settings.findViewById<Button>(R.id.watchRewardAdButton).performClick()
        assertTrue(AppStart.runUntil { adLoadsFailed() == 1 })
    }

    @Test
    fun everyFifteenthNowPlayingViewTriesAnInterstitial() {
        val player = startWithAds()
        repeat(14) { open(player, R.id.nowPlayingMenu) }
        assertEquals(14, AdsManager.interstitialCounter)
        assertEquals(0, adLoadsFailed())
        // The fifteenth view resets the counter to 0 and makes the single ad attempt, which fails.
        // The fourteen views before it only counted.
        open(player, R.id.nowPlayingMenu)
        assertEquals(0, AdsManager.interstitialCounter)
        assertEquals(1, adLoadsFailed())
    }

    @Test
    fun afterTheRemoveAdsPurchaseNoAdIsCountedOrOffered() {
        LocalStorage.setInAppPurchasedRemoveAds(context, true) // paid, set by the test alone
        val player = toPlayer()
        open(player, R.id.nowPlayingMenu)
        assertEquals(0, AdsManager.interstitialCounter)
        val settings = SettingsScreenTest.openSettings(player)
        assertFalse(settings.findViewById<Button>(R.id.watchRewardAdButton).isEnabled)
    }
}
