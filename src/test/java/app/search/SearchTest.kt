/*
 * Checks that a search query filters both the track list and the playlist list of the player
 * screen, whatever the case of the letters ("dusk" finds Dusk, "NIGHT" finds Nightfall). The
 * playlist list keeps its three fixed rows above the matches. tearDown stops RepeatableTasks
 * before resetting the app.
 */
package app.search

import androidx.recyclerview.widget.RecyclerView
import com.zennerel.music_player.R
import misatec.RepeatableTasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppStart
import testsupport.ListRows

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After
    fun tearDown() {
        RepeatableTasks.stop()
        AppStart.reset()
    }

    @Test
    fun typedQueryFiltersTheTrackAndPlaylistLists() {
        val player = AppStart.toPlayer().get()
        val tracks = player.findViewById<RecyclerView>(R.id.tracksListView)
        ListRows.search(player, "dusk")
        AppStart.runUntil { tracks.adapter!!.itemCount == 1 }
        assertEquals(listOf("Dusk"), ListRows.texts(tracks, R.id.track_name))

        // The default rows stay above whatever the query finds.
        val playlists = ListRows.playlistsTab(player)
        ListRows.search(player, "NIGHT")
        // Four rows: the three default ones plus the single match, Nightfall.
        AppStart.runUntil { playlists.adapter!!.itemCount == 4 }
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Nightfall"),
            ListRows.texts(playlists, R.id.playlist_name))
    }
}
