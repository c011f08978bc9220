/*
 * Drives the track list and the mini-player buttons of the player screen. A tapped track plays on
 * a single player. Tracks queued with their row's queue button play next, in the order they were
 * queued. The play-mode button changes which track the next button picks.
 */
package app.mediabrowser

import android.view.View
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
import testsupport.ListRows
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class WexMediaPlayerTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var player: ActivityController<PlayMusicActivity>
    /**
     * Finds the list row whose track_name text equals title, so that views inside that row can be
     * clicked.
     */
    private fun row(title: String) = ListRows.rowWith(player.get().findViewById<RecyclerView>(R.id.tracksListView), R.id.track_name, title)
    private fun click(id: Int) = player.get().findViewById<View>(id).performClick()

    @After fun tearDown() = AppStart.reset()

    @Test
    fun tappedTrackPlays() {
        player = MediaHost.toPlayer(dir.root, "one", "two", "three")
        MediaHost.tapTrack(player.get(), "two")
        assertTrue(MediaHost.playing("two"))
        // After a plain tap exactly one player is managed.
        assertEquals(1, ManageMediaPlayers.getMediaPlayers().size)
    }

    @Test
    fun queuedTracksPlayNextInTheirOrder() {
        player = MediaHost.toPlayer(dir.root, "one", "two", "three")
        row("three").findViewById<View>(R.id.queTrackParent).performClick()
        row("one").findViewById<View>(R.id.queTrackParent).performClick()
        click(R.id.shortNextButton)
        assertTrue(MediaHost.playing("three"))
        // ready() comes between presses of next, so that each press counts as a new command.
        MediaHost.ready()
        click(R.id.shortNextButton)
        assertTrue(MediaHost.playing("one"))
        MediaHost.ready()
        click(R.id.shortNextButton)
        // With both queued tracks played, next lands on three.
        assertTrue(MediaHost.playing("three"))
    }

    @Test
    fun playModeChoosesTheNextTrack() {
        player = MediaHost.toPlayer(dir.root, "one", "two", "three")
        MediaHost.tapTrack(player.get(), "one")
        assertTrue(MediaHost.playing("one"))
        click(R.id.shortPlayModeButton)
        // After two presses, next replays the current track, as the later check on one shows.
        click(R.id.shortPlayModeButton)
        MediaHost.ready()
        click(R.id.shortNextButton)
        MediaHost.ready()
        assertTrue(MediaHost.playing("one"))
        click(R.id.shortPlayModeButton)
        // A third press gives a mode in which next moves on, here to three.
        click(R.id.shortNextButton)
        assertTrue(MediaHost.playing("three"))
    }
}
