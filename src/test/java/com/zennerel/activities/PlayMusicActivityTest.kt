/*
 * Starts the app through AppStart and checks what PlayMusicActivity shows. This covers the scanned
 * tracks and playlists in its lists, and which fragment fills topFragmentLayout after each bottom
 * menu item. shown waits until a list has an adapter and one laid-out child per item, then reads
 * the given text view from each child, so it returns the whole list only when every row fits on
 * screen.
 */
package com.zennerel.activities

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import com.zennerel.fragments.NowPlayingFragment
import com.zennerel.fragments.PlaylistFragment
import com.zennerel.fragments.TracksListFragment
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppStart

@RunWith(RobolectricTestRunner::class)
class PlayMusicActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    /** The texts of the view with this id in each row the list shows. */
    private fun shown(activity: Activity, list: Int, text: Int): List<String> {
        // Reading before every row is laid out would return a partial list, so this waits until
        // childCount equals itemCount.
        AppStart.runUntil { activity.findViewById<RecyclerView>(list)?.run { adapter != null && childCount == adapter!!.itemCount } == true }
        val view = activity.findViewById<RecyclerView>(list)
        // mapNotNull drops rows with no view of the given id.
        return (0 until view.childCount).mapNotNull { view.getChildAt(it).findViewById<TextView>(text)?.text?.toString() }
    }

    private fun tab(player: PlayMusicActivity) = player.supportFragmentManager.findFragmentById(R.id.topFragmentLayout)

    @Test
    fun secondStartScansTheLibraryIntoTheShownTracksAndPlaylists() {
        AppStart.host()
        AppStart.setupDone()
        val splash = AppStart.launchSplash().get()
        val player = AppStart.followToPlayer().get()
        // An empty setup container means the splash showed no setup step, since setup was already
        // recorded as done.
        assertEquals(0, splash.findViewById<ViewGroup>(R.id.playerSetupDialogLinearLayout).childCount)

        assertEquals(listOf("birdsong", "Sunrise", "Dusk"), shown(player, R.id.tracksListView, R.id.track_name))
        shadowOf(player).clickMenuItem(R.id.playlistMenu)
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Morning", "Nightfall"),
            shown(player, R.id.playlistListView, R.id.playlist_name))
    }

    @Test
    fun menuItemsSwapTheTabs() {
        val player = AppStart.toPlayer().get()
        assertTrue(tab(player) is TracksListFragment)
        for ((item, fragment) in listOf(R.id.nowPlayingMenu to NowPlayingFragment::class.java,
                R.id.playlistMenu to PlaylistFragment::class.java, R.id.tracksViewMenu to TracksListFragment::class.java)) {
            shadowOf(player).clickMenuItem(item)
            // The swap may land after the click returns, so each item first waits for the expected
            // fragment.
            AppStart.runUntil { fragment.isInstance(tab(player)) }
            assertTrue(fragment.isInstance(tab(player)))
            // MenuControls keeps the selected item in static state, which must follow the last
            // click.
            assertEquals(item, MenuControls.selectedMenuId)
        }
    }
}
