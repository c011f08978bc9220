/*
 * Drives the playlist builder (SolvoLixActivity) from the player's playlists tab under
 * Robolectric. It checks what the builder saves in UserPlaylistDatabase and what the tab and
 * WexPlaylistLoader.displayedPlaylists then show. Each test reaches the player with
 * AppStart.toPlayer, taps a tab row, and builds the builder from the intent the player last
 * started. press then clicks a builder button, requires the builder to be finishing and takes it
 * through the rest of its lifecycle before any check runs. stored reads every saved playlist back
 * and decodes its Gson track list, so assertions compare names to ordered absolute paths under the
 * shipped audio folder.
 */
package app.solvolix

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.SolvoLixActivity
import com.zennerel.core.local_database.UserPlaylistDatabase
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.music_player.R
import misatec.RepeatableTasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.DeviceMediaLibrary
import testsupport.ListRows
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SolvoLixTest {
    /**
     * Holds the copied WAV files of the fast-scroll test; JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Root of the shipped audio library; path resolves names such as Morning/sunrise.wav against
     * it.
     */
    private val audio = DeviceMediaLibrary.shippedAudio()
    /**
     * Each test sets this before builder or openBuilder runs, since both read the player's last
     * started intent.
     */
    private lateinit var player: ActivityController<PlayMusicActivity>

    @After
    fun tearDown() {
        // These run after every test, even a failing one, so no repeating task or app-start state
        // carries into the next test.
        RepeatableTasks.stop()
        AppStart.reset()
    }

    /**
     * The builder the player started (from a playlists tab row), over the player. The player stays
     * resumed (as beside it in split screen), so only the builder's own closing updates the tab.
     */
    private fun builder(): ActivityController<SolvoLixActivity> {
        // nextStartedActivity takes the intent off the shadow's queue, so each call consumes one
        // start and must follow exactly one tap that started the builder.
        return Robolectric.buildActivity(SolvoLixActivity::class.java, shadowOf(player.get()).nextStartedActivity).setup()
    }

    private fun openBuilder(): ActivityController<SolvoLixActivity> {
        // Relies on the "Create new playlist" row, which the tab lists first in every test below.
        ListRows.rowWith(ListRows.playlistsTab(player.get()), R.id.playlist_name, "Create new playlist").performClick()
        return builder()
    }

    /**
     * Finds the builder row whose track_name equals title and clicks the add or remove view given
     * by button.
     */
    private fun ActivityController<SolvoLixActivity>.tapOnRow(title: String, button: Int) =
        ListRows.rowWith(get().findViewById(R.id.solvoLixRecyclerView), R.id.track_name, title).findViewById<View>(button).performClick()

    /**
     * Returns the counter as displayed text, e.g. "2" after two tracks are added.
     */
    private fun ActivityController<SolvoLixActivity>.counter() = get().findViewById<TextView>(R.id.PlaylistTracksCounter).text.toString()

    /** Presses a builder button; the builder closes back to the player. */
    private fun press(builder: ActivityController<SolvoLixActivity>, button: Int) {
        // Every button pressed here ends the builder; asserting isFinishing catches a button that
        // would leave it open.
        builder.get().findViewById<View>(button).performClick()
        assertTrue(builder.get().isFinishing)
        // Running the remaining lifecycle lets the builder's closing callbacks run, which is what
        // updates the player's tab.
        builder.pause().stop().destroy()
        AppStart.runUntil { true }
    }

    /**
     * Opens a fresh database handle, reads all playlists and closes it; associate keys by name, so
     * with two playlists of the same name only the last one read is kept.
     */
    private fun stored() = UserPlaylistDatabase(RuntimeEnvironment.getApplication()).run { allPlaylists.also { close() } }
        .associate { it.name to Gson().fromJson(it.listOfTracks, Array<String>::class.java).toList() }

    private fun path(name: String) = audio.resolve(name).absolutePath

    @Test
    fun builtPlaylistIsSavedListedAndEdited() {
        player = AppStart.toPlayer()
        val builder = openBuilder()
        builder.tapOnRow("Dusk", R.id.addTrackView)
        builder.tapOnRow("Sunrise", R.id.addTrackView)
        assertEquals("2", builder.counter())
        builder.get().findViewById<EditText>(R.id.solvoLixPlaylistName).setText("Walk at dusk")
        press(builder, R.id.solvoLixSaveButton)

        // The stored order follows the order of the taps: Dusk was added before Sunrise.
        assertEquals(mapOf("Walk at dusk" to listOf(path("Evening/dusk.wav"), path("Morning/sunrise.wav"))), stored())
        var list = player.get().findViewById<RecyclerView>(R.id.playlistListView)
        // Right after the save, the new playlist is listed straight after My music, ahead of
        // Morning and Nightfall.
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Walk at dusk", "Morning", "Nightfall"),
            ListRows.texts(list, R.id.playlist_name))
        // The tracks tab, then the playlists tab again: every playlist once, in the sort order.
        shadowOf(player.get()).clickMenuItem(R.id.tracksViewMenu)
        list = ListRows.playlistsTab(player.get())
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Morning", "Nightfall", "Walk at dusk"),
            ListRows.texts(list, R.id.playlist_name))

        // Its edit button opens the builder with its tracks selected; one is taken out.
        ListRows.rowWith(list, R.id.playlist_name, "Walk at dusk").findViewById<View>(R.id.playlist_edit).performClick()
        val editor = builder()
        // The editor opens with the saved playlist's two tracks already counted.
        assertEquals("2", editor.counter())
        editor.tapOnRow("Sunrise", R.id.removeTrackView)
        press(editor, R.id.solvoLixSaveButton)

        assertEquals(mapOf("Walk at dusk" to listOf(path("Evening/dusk.wav"))), stored())
        // The in-memory list behind the tab must agree with the database: one track is left.
        assertEquals(1, WexPlaylistLoader.displayedPlaylists!!.single { it.folderPlaylistOrAlbumName == "Walk at dusk" }.size)
    }

    @Test
    fun generatedPlaylistHoldsEveryTrackOfASmallLibrary() {
        player = AppStart.toPlayer()
        val builder = openBuilder()
        builder.get().findViewById<EditText>(R.id.solvoLixPlaylistName).setText("Gym")
        press(builder, R.id.solvoLixGenerateButton)

        // All three tracks of the library; toSet makes the comparison ignore order.
        val all = listOf("Morning/birdsong.wav", "Morning/sunrise.wav", "Evening/dusk.wav").map { path(it) }.toSet()
        // Generate saves under the typed name plus a numbered suffix, not under the typed name
        // alone.
        assertEquals(setOf("Gym \u25e6 Random mix 1"), stored().keys)
        assertEquals(all, stored().values.single().toSet())
    }

    @Test
    fun generateEndsWhenTheBuilderSearchAndTheShownPlaylistHoldFewerTracks() {
        player = AppStart.toPlayer()
        // The tracks tab shows one playlist of one track, the builder's search finds one track.
        ListRows.rowWith(ListRows.playlistsTab(player.get()), R.id.playlist_name, "Nightfall").performClick()
        val builder = openBuilder()
        ListRows.search(builder.get(), "dusk")
        // Waits until the builder's search has cut its list down to a single row before
        // generating.
        AppStart.runUntil { builder.get().findViewById<RecyclerView>(R.id.solvoLixRecyclerView).adapter!!.itemCount == 1 }
        press(builder, R.id.solvoLixGenerateButton)

        // The generated playlist still holds all three distinct library tracks, so neither the
        // one-row search nor the one-track shown playlist limits it.
        assertEquals(3, stored().values.single().toSet().size)
    }

    @Test
    fun playlistSavedAfterADeleteGetsAnIdNoOtherPlaylistHas() {
        // Seeds one saved playlist before the player starts, so the tab lists it.
        UserPlaylistDatabase(RuntimeEnvironment.getApplication()).apply { createPlaylist("Old", arrayListOf(path("Evening/dusk.wav"))); close() }
        player = AppStart.toPlayer()
        // Deletes it, freeing its id before the new playlist is saved.
        ListRows.rowWith(ListRows.playlistsTab(player.get()), R.id.playlist_name, "Old").findViewById<View>(R.id.playlist_remove).performClick()
        val builder = openBuilder()
        builder.tapOnRow("Dusk", R.id.addTrackView)
        press(builder, R.id.solvoLixSaveButton)

        val ids = WexPlaylistLoader.displayedPlaylists!!.map { it.playlistId }
        // Equal sizes mean no two displayed playlists share a playlistId.
        assertEquals(ids.size, ids.toSet().size)
    }

    @Test
    fun editedPlaylistDeletedMeanwhileIsSavedWithoutACrash() {
        UserPlaylistDatabase(RuntimeEnvironment.getApplication()).apply { createPlaylist("Old", arrayListOf(path("Evening/dusk.wav"))); close() }
        player = AppStart.toPlayer()
        val list = ListRows.playlistsTab(player.get())
        ListRows.rowWith(list, R.id.playlist_name, "Old").findViewById<View>(R.id.playlist_edit).performClick()
        // The editor is opened on Old first, so it already holds that playlist when its row is
        // removed.
        val editor = builder()
        // Beside the builder, the player's tab deletes the playlist being edited.
        ListRows.rowWith(list, R.id.playlist_name, "Old").findViewById<View>(R.id.playlist_remove).performClick()
        AppStart.runUntil { true }
        editor.tapOnRow("Sunrise", R.id.addTrackView)
        press(editor, R.id.solvoLixSaveButton)

        // Saving the edit of a deleted playlist writes nothing back: the database stays empty.
        assertEquals(emptyMap<String, List<String>>(), stored())
    }

    @Test
    fun fastScrollOverTracksWithABlankTitleShowsADash() {
        // Copies of sunrise.wav with the title tag blanked out, more than the list shows at once.
        val wav = audio.resolve("Morning/sunrise.wav").readBytes()
        // Reading the bytes as ISO-8859-1 maps each byte to one char, so this index is a byte
        // offset into the file.
        val title = String(wav, Charsets.ISO_8859_1).indexOf("Sunrise")
        // Overwrites the seven letters of Sunrise with spaces, keeping the file length unchanged.
        wav.fill(' '.code.toByte(), title, title + 7)
        // Eight copies are more than the list shows at once, so the fast scroller has something to
        // scroll.
        for (i in 1..8) File(folder.root, "$i.wav").writeBytes(wav)
        player = AppStart.toPlayer(folder.root)
        val builder = openBuilder()

        // The user puts a finger on the fast scroller's track, halfway down.
        val track = builder.get().findViewById<View>(com.qtalk.recyclerviewfastscroller.R.id.trackView)
        // Window coordinates of the scroller's track; the touch lands at its left edge and
        // vertical middle.
        val at = IntArray(2).also { track.getLocationInWindow(it) }
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0].toFloat(), at[1] + track.height / 2f, 0))
        // The popup shows " - " for a row whose title is blank.
        assertEquals(" - ", builder.get().findViewById<RecyclerViewFastScroller>(R.id.recyclerViewFastScrollerSolvoLix).popupTextView.text.toString())
    }
}
