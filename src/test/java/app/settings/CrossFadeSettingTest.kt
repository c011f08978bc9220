/*
 * Checks that with crossfade switched off in settings, a second track gets a player at full volume
 * at once, and only one managed player is left within a second. The switch starts on, so one click
 * turns crossfade off.
 */
package app.settings

import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import app.externalaudio.ManageMediaPlayers
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class CrossFadeSettingTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var player: ActivityController<PlayMusicActivity>

    @After
    fun tearDown() = AppStart.reset()

    private fun play(title: String) {
        MediaHost.tapTrack(player.get(), title)
        assertTrue(MediaHost.playing(title))
    }

    @Test
    fun withCrossfadeSwitchedOffTheNextTrackReplacesTheLastAtOnce() {
        MediaHost.install()
        player = AppStart.toPlayer(MediaHost.audioFiles(dir.root, "Music/first", "Music/second"))
        // Both files have to be in the list before settings are opened and tracks tapped.
        MediaHost.runUntil { player.get().findViewById<RecyclerView>(R.id.tracksListView)?.adapter?.itemCount == 2 }
        SettingsScreenTest.openSettings(player.get()).run {
            findViewById<Switch>(R.id.toggleCrossFadeSwitch).performClick()
            // Finishing settings returns to the player, whose list is tapped next.
            finish()
        }
        play("first")
        MediaHost.ready() // a new command waits until the last player is 2 s old
        play("second")
        // No fade: the new track starts at full volume and the last one is released.
        assertEquals(1f, ManageMediaPlayers.companion.currentPlayer!!.volume)
        // The release of the old player is waited for, for up to 1000 ms, instead of checked at
        // once.
        assertTrue(MediaHost.runUntil(1000) { ManageMediaPlayers.getMediaPlayers().size == 1 })
    }
}
