/*
 * Drives the playlists tab of the player screen through three cases: opening a shipped playlist,
 * deleting an open user playlist saved beforehand, and tapping a row while a search replaces the
 * list. Each test starts through AppStart.toPlayer and checks WexPlaylistLoader, the menu
 * selection and the rows shown. tearDown stops the repeating tasks and resets the static state, so
 * one test's playlists and player do not carry into the next.
 */
package playlist.ui

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import app.tracks.TracksListGenerator
import com.zennerel.core.local_database.UserPlaylistDatabase
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.music_player.R
import misatec.RepeatableTasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppStart
import testsupport.DeviceMediaLibrary
import testsupport.ListRows

@RunWith(RobolectricTestRunner::class)
class PlaylistAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        RepeatableTasks.stop()
        AppStart.reset()
    }

    /** A playlist "Old" holding dusk.wav, saved by an earlier run of the app. */
    private fun savedPlaylist() {
        val dusk = DeviceMediaLibrary.shippedAudio().resolve("Evening/dusk.wav").absolutePath
        // Written before the app starts, so its load already finds "Old"; the helper then closes
        // its own connection.
        UserPlaylistDatabase(context).apply { createPlaylist("Old", arrayListOf(dusk)); close() }
    }

    @Test
    fun clickedPlaylistOpensInTheTracksTab() {
        val player = AppStart.toPlayer().get()
        val playlists = ListRows.playlistsTab(player)
        ListRows.rowWith(playlists, R.id.playlist_name, "Nightfall").performClick()
        AppStart.runUntil { player.findViewById<RecyclerView>(R.id.tracksListView) != null }

        // Opening a playlist switches the menu to the tracks view, which lists only Nightfall's
        // one track.
        assertEquals(R.id.tracksViewMenu, MenuControls.selectedMenuId)
        assertEquals(listOf("Dusk"), ListRows.texts(player.findViewById(R.id.tracksListView), R.id.track_name))
    }

    @Test
    fun deletingTheOpenUserPlaylistRemovesItAndOpensAllTracks() {
        savedPlaylist()
        val player = AppStart.toPlayer().get()
        ListRows.rowWith(ListRows.playlistsTab(player), R.id.playlist_name, "Old").performClick()
        assertEquals("Old", WexPlaylistLoader.currentPlaylist!!.folderPlaylistOrAlbumName)

        val playlists = ListRows.playlistsTab(player)
        ListRows.rowWith(playlists, R.id.playlist_name, "Old").findViewById<View>(R.id.playlist_remove).performClick()
        // The condition holds at once, so runUntil idles the main looper a single time and
        // returns.
        AppStart.runUntil { true }

        assertEquals(0, UserPlaylistDatabase(context).run { allPlaylists.also { close() } }.size)
        // The fixed create and import rows and the shipped playlists remain, while "Old" is gone.
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Morning", "Nightfall"),
            ListRows.texts(playlists, R.id.playlist_name))
        assertEquals("My music", WexPlaylistLoader.currentPlaylist!!.folderPlaylistOrAlbumName)
        // With "My music" open again, all three shipped tracks are listed.
        assertEquals(3, TracksListGenerator.getSortedTracks().size)
    }

    @Test
    fun rowTappedWhileTheListIsRedrawnForASearchDoesNothing() {
        val player = AppStart.toPlayer().get()
        val playlists = ListRows.playlistsTab(player)
        val row = ListRows.rowWith(playlists, R.id.playlist_name, "Nightfall")
        // Kept by reference: the loop below waits until the search publishes a new list object,
        // idling the looper every 10 ms for at most 15 s.
        val shown = WexPlaylistLoader.displayedPlaylists
        ListRows.search(player, "NIGHT")
        // The search's results are published; the list is not laid out again yet.
        val end = System.currentTimeMillis() + 15000
        while (WexPlaylistLoader.displayedPlaylists === shown && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The row was found before the search, so this click lands on the outdated list; the
        // current playlist must stay "My music".
        row.performClick()
        AppStart.runUntil { true }

        assertEquals("My music", WexPlaylistLoader.currentPlaylist!!.folderPlaylistOrAlbumName)
    }
}
