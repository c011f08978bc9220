/*
 * Checks the sort panel on both list tabs. sortBy opens the panel with the floating button, checks
 * the radio option whose text equals the label and applies it, and then the rows are read back in
 * order. Tracks are sorted by title and playlists by track count, with the fixed create, import
 * and "My music" rows kept first.
 */
package sorting

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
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
class SortViewTest {
    @After
    fun tearDown() {
        RepeatableTasks.stop()
        AppStart.reset()
    }

    /** Opens the panel over the list, checks the option with this label and applies it. */
    private fun sortBy(panelParent: ViewGroup, label: String) {
        panelParent.findViewById<View>(R.id.floatingSortButton).performClick()
        val options = panelParent.findViewById<RadioGroup>(R.id.sortByRadioButton)
        (0 until options.childCount).map { options.getChildAt(it) as RadioButton }.first { it.text == label }.performClick()
        panelParent.findViewById<View>(R.id.sortByExecuteButton).performClick()
        // The condition holds at once, so the main looper is idled one time to apply the sort.
        AppStart.runUntil { true }
    }

    @Test
    fun pickedSortReordersTracksAndPlaylists() {
        val player = AppStart.toPlayer().get()
        val tracks = player.findViewById<RecyclerView>(R.id.tracksListView)
        assertEquals(listOf("birdsong", "Sunrise", "Dusk"), ListRows.texts(tracks, R.id.track_name))
        sortBy(player.findViewById(R.id.tracksListFragment), "Title")
        // Both capitalized titles come before "birdsong", as character codes would order them: D
        // is 68, S is 83 and b is 98.
        assertEquals(listOf("Dusk", "Sunrise", "birdsong"), ListRows.texts(tracks, R.id.track_name))

        val playlists = ListRows.playlistsTab(player)
        sortBy(player.findViewById(R.id.playListFragment), "Track count")
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Nightfall", "Morning"),
            ListRows.texts(playlists, R.id.playlist_name))
    }
}
