/*
 * Tests the radio tab against a local RadioApiServer. The cases cover suggested stations, category
 * lists, a played station, an unreachable or failing server, favourites across a restart, search,
 * rows recycled while artwork loads, and submitting a station. setUp points OnlineRadiosApi at the
 * server and opens the player before each test. radioTab and category drive the UI and wait for
 * it, and names reads the station names of a list. restart resets the app and starts it again, so
 * a test can check what outlives a restart.
 */
package com.zennerel.fragments

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.radio.api.OnlineRadiosApi
import com.hbb20.CountryCodePicker
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.online_radio_manager.models.RadioStationSubmitV2
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import radio.manager.OnlineRadioManager
import radioapi.RadioApiServer
import testsupport.AppStart
import testsupport.ListRows
import testsupport.MediaHost
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OnlineRadioFragmentTest {
    /**
     * Port 0 takes any free port; each test instance gets its own server, which tearDown stops.
     */
    private val server = RadioApiServer.start(0)
    private lateinit var player: PlayMusicActivity

    @Before
    fun setUp() {
        OnlineRadiosApi.baseUrl = server.baseUrl
        MediaHost.install()
        player = AppStart.toPlayer().get()
    }

    @After
    fun tearDown() {
        AppStart.reset()
        server.stop()
    }

    /** The app closed and started again. */
    private fun restart() {
        // Resets the app and launches the splash again, then follows it to a new player, which
        // replaces the held reference.
        AppStart.reset()
        AppStart.launchSplash()
        player = AppStart.followToPlayer().get()
    }

    /** Picks the radio tab and waits until its lists fade in. */
    private fun radioTab(): RecyclerView {
        shadowOf(player).clickMenuItem(R.id.onlineRadioMenu)
        // The grid counts as ready only once it has an adapter and is visible.
        AppStart.runUntil(60000) { player.findViewById<RecyclerView>(R.id.gridViewCategoriesRadios)?.run { adapter != null && visibility == View.VISIBLE } == true }
        return player.findViewById(R.id.gridViewCategoriesRadios)
    }

    /** Taps a category of the radio tab and waits for its screen. */
    private fun category(name: String): RecyclerView? {
        ListRows.rowWith(radioTab(), R.id.radio_category_name, name).performClick()
        // "Submit a station" opens a form instead of a station list, so either view ends the wait;
        // in that case the returned list is null.
        AppStart.runUntil(60000) { player.findViewById<View>(R.id.onlineRadioCategoryName) != null || player.findViewById<View>(R.id.submitSubmitOnlineRadioStationButton) != null }
        return player.findViewById(R.id.gridViewCategoryRadios)
    }

    private fun names(list: RecyclerView?) = ListRows.texts(list!!, R.id.radio_station_name)

    @Test
    fun stationListsPerCategoryAndAPlayedStation() {
        val categories = radioTab()
        assertEquals(listOf("Harbor Rock FM", "Blue Note Jazz"), names(player.findViewById(R.id.gridViewSuggestedRadios)))
        // Only the first five categories are checked, in their shown order.
        assertEquals(listOf("All stations", "US", "Favourites", "Submit a station", "Rock"), ListRows.texts(categories, R.id.radio_category_name).take(5))
        // A category's label fits the tile height that the code sets.
        val tile = ListRows.row(categories, 0)
        val label = tile.findViewById<TextView>(R.id.radio_category_name)
        // The label's text layout must fit inside the label, and the label inside the tile.
        assertTrue(label.layout.height <= label.height && label.bottom <= tile.height)
        assertEquals(6, names(category("US")).size)
        val rock = category("Rock")
        assertEquals(listOf("Harbor Rock FM"), names(rock))
        ListRows.row(rock!!, 0).performClick()
        assertTrue(MediaHost.playing("Harbor Rock FM"))
        // The stream URL must point at this test's local server.
        assertEquals("${server.baseUrl}/stream/rock", MediaPlayerState.currentTrack!!.streamUrl)
        // The mini player follows the next stations.
        val all = category("All stations")!!
        // Each pick is made from "All stations", and the mini player's title has to follow each
        // new station.
        for (station in listOf("Blue Note Jazz", "Indie Lane")) {
            MediaHost.ready()
            ListRows.rowWith(all, R.id.radio_station_name, station).performClick()
            assertTrue(MediaHost.playing(station))
            assertTrue(AppStart.runUntil { player.findViewById<TextView>(R.id.shortNowPlayingTitle).text.toString() == station })
        }
    }

    @Test
    fun anUnreachableServerShowsTheFailureAndAnHttpErrorTheBundledStations() {
        // Nothing answers on port 1 of localhost, so the fetch fails and the failure layout is
        // shown.
        OnlineRadiosApi.baseUrl = "http://localhost:1/musicplayer"
        shadowOf(player).clickMenuItem(R.id.onlineRadioMenu)
        assertTrue(AppStart.runUntil(60000) { player.findViewById<View>(R.id.failedToFetchRadioStationLinearLayout)?.visibility == View.VISIBLE })

        // A path the server does not serve yields an HTTP error, and the bundled "Local" stations
        // are listed instead.
        OnlineRadiosApi.baseUrl = "${server.baseUrl}/gone"
        radioTab()
        assertEquals(listOf("Local Rock FM", "Local Jazz Lounge", "Local Pop Hits"), names(player.findViewById(R.id.gridViewSuggestedRadios)))
    }

    @Test
    fun favouriteIsKeptAfterARestartUntilUnstarred() {
        ListRows.rowWith(category("All stations")!!, R.id.radio_station_name, "Indie Lane").findViewById<View>(R.id.online_radio_favorite).performClick()
        restart()
        val favourites = category("Favourites")!!
        assertEquals(listOf("Indie Lane"), names(favourites))
        ListRows.row(favourites, 0).findViewById<View>(R.id.online_radio_favorite).performClick()
        // Unstarring in the Favourites list leaves that category empty when it is opened again.
        assertEquals(0, category("Favourites")!!.adapter!!.itemCount)
    }

    @Test
    fun searchFiltersTheStationsOfACategory() {
        val all = category("All stations")!!
        ListRows.search(player, "jazz")
        // Typing "jazz" narrows the list to a single station.
        AppStart.runUntil(60000) { all.adapter!!.itemCount == 1 }
        assertEquals(listOf("Blue Note Jazz"), names(all))
    }

    @Test
    fun aRowRecycledBeforeItsArtworkLoadEndsKeepsTheArtworkOfItsNewStation() {
        // A station whose favicon host takes the connection and never answers: each artwork load of
        // it runs until the image loader's timeout (2.5 s), so the search below recycles its row first.
        ServerSocket(0).use { silent ->
            val submit = CoroutineScope(Dispatchers.IO).async {
                // Submitted through the API on the IO dispatcher. Its favicon URL points at a
                // socket that accepts connections but never answers.
                OnlineRadiosApi().submitRadioStation(player, RadioStationSubmitV2("Lofi Harbor", "${server.baseUrl}/stream/lofi", "lofi,chill", 0,
                    "The United States Of America", "US", 0, 0, false, "http://localhost:${silent.localPort}/lofi.png"))
            }
            assertTrue(AppStart.runUntil { submit.isCompleted })
            val all = category("All stations")!!
            // The condition never holds, so the app simply runs for the whole period before the
            // search.
            AppStart.runUntil(4000) { false }
            ListRows.search(player, "lofi")
            AppStart.runUntil { all.adapter!!.itemCount == 1 }
            // Clearing the search restores all seven stations: the six seen earlier plus Lofi
            // Harbor.
            player.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("")
            AppStart.runUntil { all.adapter!!.itemCount == 7 }
            // Neither before nor after the load started by the search gives up does another row show the radio icon.
            val radioIcon = player.getDrawable(R.drawable.twotone_radio_white_24dp)!!.constantState
            val others = names(all) - "Lofi Harbor"
            // The 6000 wait outlasts the 2.5 s load timeout; the result must stay false, meaning
            // no other row showed the icon during the whole wait.
            assertFalse(AppStart.runUntil(6000) {
                others.any { ListRows.rowWith(all, R.id.radio_station_name, it).findViewById<ImageView>(R.id.radio_station_image).drawable.constantState == radioIcon }
            })
        }
    }

    @Test
    fun submitRefusesAnEmptyNameAndADuplicateAndTheSubmittedStationComesWithTheNextLoad() {
        category("Submit a station")
        fun type(id: Int, text: String) = player.findViewById<EditText>(id).setText(text)
        type(R.id.urlSubmitOnlineRadioStationEditText, "${server.baseUrl}/stream/lofi")
        type(R.id.tagsSubmitOnlineRadioStationEditText, "lofi,chill")
        // A favicon link that leads nowhere.
        type(R.id.faviconSubmitOnlineRadioStationEditText, "${server.baseUrl}/images/lofi.png")
        player.findViewById<CountryCodePicker>(R.id.countryCodeSubmitOnlineRadioStationCountryCodePicker).setCountryForNameCode("US")
        val submit = player.findViewById<View>(R.id.submitSubmitOnlineRadioStationButton)
        // The name is still empty, so the first submit is refused with an error snackbar.
        submit.performClick()
        assertTrue(AppStart.runUntil(60000) { player.findViewById<TextView>(R.id.snackbar_text) != null })
        assertEquals(player.getString(R.string.errorSubmitOnlineRadioStation), player.findViewById<TextView>(R.id.snackbar_text).text.toString())

        type(R.id.nameSubmitOnlineRadioStationEditText, "Lofi Harbor")
        submit.performClick()
        val message = player.findViewById<TextView>(R.id.messageSubmitOnlineRadioStationTextView)
        AppStart.runUntil(60000) { message.visibility == View.VISIBLE }
        assertEquals(player.getString(R.string.successfullyOnSubmitSubmitOnlineRadioStation), message.text.toString())
        // The same station submitted again is reported as already existing.
        submit.performClick()
        AppStart.runUntil(60000) { message.text == player.getString(R.string.existsOnSubmitSubmitOnlineRadioStation) }
        assertEquals(player.getString(R.string.existsOnSubmitSubmitOnlineRadioStation), message.text.toString())

        restart()
        radioTab()
        // After the restart, the wait lasts until the fetch has finished, so the list includes the
        // submitted station.
        AppStart.runUntil(60000) { OnlineRadioManager.isFetchCompleted }
        val all = category("All stations")!!
        assertTrue("Lofi Harbor" in names(all))

        // Picked, its artwork in the mini player opens the image dialog, which shows the placeholder
        // for the favicon that fails to load.
        ListRows.rowWith(all, R.id.radio_station_name, "Lofi Harbor").performClick()
        val artwork = player.findViewById<View>(R.id.shortNowPlayingArtwork)
        assertTrue(AppStart.runUntil { artwork.contentDescription == "Lofi Harbor" })
        artwork.performClick()
        val spinner = ShadowDialog.getLatestDialog().findViewById<View>(R.id.loadingImageSpinner)
        // The dialog's loading spinner is hidden once the favicon load has ended, here by failing.
        assertTrue(AppStart.runUntil { spinner.visibility == View.GONE })
    }
}
