/*
 * Tests the artist-info screen, opened from the player's menu, against a local LastFmServer. The
 * screen shows a bio, top tracks with play counts, top albums and an image. start marks the device
 * online and builds the player over three audio files: Sunrise by Alba, birdsong with no artist
 * tag, and Dusk by Nox. play then starts a track, and aboutTheArtist opens the screen and waits
 * for it. text and rows read the result back. The cases cover a cached second visit, a lookup by
 * title, an artist the server lacks, refreshes while the screen stays open, the settings switch,
 * and the refusal when nothing has played.
 */
package com.zennerel.fragments

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.artistinfo.ArtistInfoApi
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.SettingsActivity
import com.zennerel.music_player.R
import lastfm.LastFmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.AppStart
import testsupport.ListRows
import testsupport.MediaHost

/** Plays the track that the tracks tab shows under this title, as a user's tap on its row. */
internal fun play(player: PlayMusicActivity, title: String) {
    // The tracks tab is shown first, so the row for the title exists.
    shadowOf(player).clickMenuItem(R.id.tracksViewMenu)
    // Waits until every adapter item has a child view, so tapTrack can find any title's row.
    AppStart.runUntil { player.findViewById<RecyclerView>(R.id.tracksListView)?.let { it.adapter != null && it.childCount == it.adapter!!.itemCount } == true }
    MediaHost.ready()
    MediaHost.tapTrack(player, title)
    // check throws IllegalStateException, which fails the test at the caller.
    check(MediaHost.playing(title)) { "$title did not start" }
}

/** J21: the artist info, from the player's menu, against the Last.fm stand-in. */
@RunWith(RobolectricTestRunner::class)
class ArtistInfoFragmentTest {
    /**
     * A fresh folder per test holds the audio files, and the rule deletes it afterwards.
     */
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: LastFmServer

    @Before
    fun setUp() {
        // Started per test, because the cache test stops it part way through; tearDown stops it
        // again.
        server = LastFmServer.start(0)
        ArtistInfoApi.baseUrl = server.baseUrl()
    }

    @After
    fun tearDown() {
        AppStart.reset()
        server.stop()
    }

    /** The player over Sunrise by Alba, birdsong (no tags) and Dusk by Nox. */
    private fun start(): PlayMusicActivity {
        MediaHost.install()
        // The host's part: the device is online.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the app sees the device as
        // online.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        MediaHost.audioFiles(dir.root, "Morning/Sunrise", artist = "Alba")
        // No artist is given, so this track's artist has to be found by its title.
        MediaHost.audioFiles(dir.root, "Night/birdsong")
        MediaHost.audioFiles(dir.root, "Evening/Dusk", artist = "Nox")
        return AppStart.toPlayer(dir.root).get()
    }

    /** Picks "About the artist" and waits until the artist's rows or the not-available notice are shown. */
    private fun aboutTheArtist(player: PlayMusicActivity): View {
        shadowOf(player).clickMenuItem(R.id.aboutTheArtistMenu)
        // Either condition ends the wait: the top-track table has more than its title row, or the
        // enable/disable notice is visible.
        AppStart.runUntil {
            player.findViewById<TableLayout>(R.id.topTrackTableLayout)?.let { it.childCount > 1 } == true ||
                player.findViewById<View>(R.id.artistDetailsEnableDisableTextView)?.visibility == View.VISIBLE
        }
        // Returns the screen's root view, from which the tests read texts and tables.
        return player.findViewById(R.id.artistDetailsMainLinearLayout)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The texts of textId in each row of the table (its first child is the title). */
    private fun rows(view: View, table: Int, textId: Int): List<String> {
        val layout = view.findViewById<TableLayout>(table)
        // Starts at child 1 to skip the title row, so a table holding only its title gives an
        // empty list.
        return (1 until layout.childCount).map { text(layout.getChildAt(it), textId) }
    }

    @Test
    fun knownArtistShowsBioTopTracksAndAlbumsAndTheSecondVisitComesFromTheCache() {
        val player = start()
        play(player, "Sunrise")
        // The first pass, with the server up, fills the cache. The second pass, with the server
        // stopped, must show the same data.
        for (lastFmUp in listOf(true, false)) {
            if (!lastFmUp) {
                // Last.fm is gone before the second visit: what it shows comes from the cache.
                shadowOf(player).clickMenuItem(R.id.tracksViewMenu)
                server.stop()
            }
            val info = aboutTheArtist(player)
            assertTrue(text(info, R.id.artistInfo).startsWith("Alba is a made-up ambient duo"))
            assertEquals(listOf("Sunrise", "Morning Light", "Dew"), rows(info, R.id.topTrackTableLayout, R.id.topTrackTitleDummy))
            // Play counts are shown with thousands separators.
            assertEquals(listOf("120,345", "98,012", "45,012"), rows(info, R.id.topTrackTableLayout, R.id.topTrackPlaycountsDummy))
            assertEquals(listOf("Daybreak", "First Light"), rows(info, R.id.topAlbumTableLayout, R.id.topAlbumTitleTextView))
            // The image's content description carries the artist's name.
            assertEquals("Alba", info.findViewById<View>(R.id.artistImage).contentDescription)
            assertEquals(View.VISIBLE, info.findViewById<View>(R.id.artistImage).visibility)
        }
    }

    @Test
    fun trackWithoutArtistIsLookedUpByTitleAndAnArtistLastFmLacksIsNotAvailable() {
        val player = start()
        play(player, "Sunrise")
        // Alba's screen is opened first, so birdsong's visit follows a visit for a different
        // artist.
        aboutTheArtist(player)
        play(player, "birdsong")
        var info = aboutTheArtist(player)
        assertTrue(text(info, R.id.artistInfo).startsWith("The Paper Lanterns are"))
        assertEquals(listOf("Harbour Songs", "Night Ferry"), rows(info, R.id.topAlbumTableLayout, R.id.topAlbumTitleTextView))

        // Back to the first artist, whose screen shows its own albums, not the last artist's.
        play(player, "Sunrise")
        info = aboutTheArtist(player)
        assertEquals(listOf("Daybreak", "First Light"), rows(info, R.id.topAlbumTableLayout, R.id.topAlbumTitleTextView))

        play(player, "Dusk")
        info = aboutTheArtist(player)
        // Nox is unknown to the server, so the bio shows the not-available text and the top-track
        // table has no rows.
        assertEquals(player.getString(R.string.not_available), text(info, R.id.artistInfo))
        assertEquals(emptyList<String>(), rows(info, R.id.topTrackTableLayout, R.id.topTrackTitleDummy))
    }

    @Test
    fun stoppedWhileOpenThenPlayedFromTheMiniPlayerShowsOnlyTheNewArtistsRows() {
        val player = start()
        play(player, "Sunrise")
        // birdsong's folder is opened, so the mini player's play (with nothing current, a random
        // track of the open list) plays it.
        ListRows.rowWith(ListRows.playlistsTab(player), R.id.playlist_name, "Night").performClick()
        val info = aboutTheArtist(player)
        assertEquals(listOf("Daybreak", "First Light"), rows(info, R.id.topAlbumTableLayout, R.id.topAlbumTitleTextView))
        // Twice: first another artist follows Alba, then the same artist follows itself.
        repeat(2) {
            val service = shadowOf(AppStart.mediaService!!.get())
            // Sends the stop action of the media service's foreground notification, as a tap on
            // that action would.
            service.lastForegroundNotification.actions.first { it.title == "stop" }.actionIntent.send()
            // Once playback stops, the open screen falls back to the not-available text.
            MediaHost.runUntil { text(info, R.id.artistInfo) == player.getString(R.string.not_available) }
            MediaHost.ready()
            // With nothing current, the mini player's play button plays a random track of the open
            // list, which can only be birdsong.
            player.findViewById<View>(R.id.shortPlayPauseButton).performClick()
            check(MediaHost.playing("birdsong"))
            AppStart.runUntil { text(info, R.id.artistInfo).startsWith("The Paper Lanterns are") }
            assertEquals(listOf("Harbour Songs", "Night Ferry"), rows(info, R.id.topAlbumTableLayout, R.id.topAlbumTitleTextView))
            // Child 0 must still be the top-tracks title after the refresh.
            assertEquals(player.getString(R.string.topTracksTitle), (info.findViewById<TableLayout>(R.id.topTrackTableLayout).getChildAt(0) as TextView).text.toString())
        }
    }

    /** Settings' artist-info switch, flipped as a user would. */
    private fun flipArtistInfoSwitch(player: PlayMusicActivity) {
        shadowOf(player).clickMenuItem(R.id.settingsMenu)
        // Builds SettingsActivity from the intent that the menu click started, since Robolectric
        // does not launch it by itself.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        settings.findViewById<Switch>(R.id.artistDataPullerToggleSwitch).performClick()
        settings.finish()
    }

    @Test
    fun switchedOffInTheSettingsShowsTheNoticeAndSwitchedOnAgainTheNextTracksArtist() {
        val player = start()
        play(player, "birdsong")
        // This first flip turns artist info off.
        flipArtistInfoSwitch(player)
        var info = aboutTheArtist(player)
        assertEquals(player.getString(R.string.artistDetailsEnableDisableText), text(info, R.id.artistDetailsEnableDisableTextView))
        assertEquals(player.getString(R.string.not_available), text(info, R.id.artistInfo))

        // Switched on again while the artist info stays open, the next track's artist is shown.
        flipArtistInfoSwitch(player)
        MediaHost.ready()
        // The track after birdsong is Sunrise, as the check below confirms.
        player.findViewById<View>(R.id.shortNextButton).performClick()
        check(MediaHost.playing("Sunrise"))
        // Waits for Alba's top tracks to appear on the screen that was opened while artist info
        // was off.
        AppStart.runUntil { rows(info, R.id.topTrackTableLayout, R.id.topTrackTitleDummy).isNotEmpty() }
        assertTrue(text(info, R.id.artistInfo).startsWith("Alba is a made-up ambient duo"))
    }

    @Test
    fun refusedWithoutAPlayer() {
        val player = start()
        // Nothing has played yet, so the menu is answered with a snackbar and the tracks list
        // stays on top.
        shadowOf(player).clickMenuItem(R.id.aboutTheArtistMenu)
        AppStart.runUntil { player.findViewById<TextView>(R.id.snackbar_text) != null }
        assertEquals(player.getString(R.string.artistDetailsCannotStart), text(player.window.decorView, R.id.snackbar_text))
        assertTrue(player.supportFragmentManager.findFragmentById(R.id.topFragmentLayout) is TracksListFragment)
    }
}
