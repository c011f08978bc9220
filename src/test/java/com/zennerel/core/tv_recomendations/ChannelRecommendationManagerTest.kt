/*
 * Checks that the app publishes starred and server-promoted radio stations as preview programs of
 * its TV home-screen channel, and that opening a program plays its station. TvProvider is an
 * in-memory ContentProvider registered under TvContract.AUTHORITY, so every channel and
 * preview-program row the app writes lands in its tables map. startOnTv must run first in each
 * test. It points the radio API at a local server, switches the device to television mode,
 * registers the provider, walks the app from splash to the player and waits for the first
 * programs. star then drives the radio tab and reads back the program titles in insert order.
 */
package com.zennerel.core.tv_recomendations

import android.app.UiModeManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.radio.api.OnlineRadiosApi
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import radioapi.RadioApiServer
import testsupport.AppStart
import testsupport.ListRows
import testsupport.MediaHost

/** The TV host's part: the system TV provider, holding the channels and preview programs apps publish. */
class TvProvider : ContentProvider() {
    /**
     * Rows are keyed by the URI's first path segment. Only "channel" and "preview_program" exist,
     * so an insert into any other table returns null, and a query or delete on it throws at the
     * !!.
     */
    val tables = mapOf("channel" to mutableListOf<ContentValues>(), "preview_program" to mutableListOf())
    /**
     * One counter serves both tables, so ids are unique across the provider: one channel insert
     * followed by two program inserts gives ids 1, 2 and 3.
     */
    private var nextId = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Updates change nothing and report zero rows, so every row keeps the values it was inserted
     * with.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // The values are copied before _id is added, so the caller's ContentValues is left as it
        // was.
        val row = ContentValues(values).apply { put("_id", nextId++) }
        // For an unknown table the row is dropped and null is returned; nextId has already moved
        // on by then.
        tables[uri.pathSegments[0]]?.add(row) ?: return null
        // Returns the table URI with the new id appended, for example .../preview_program/3, which
        // delete later reads back with parseId.
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"))
    }

    /**
     * Selection, arguments and sort order are ignored, so every row of the table comes back in
     * insert order. A column that a row lacks reads as null, and the projection must not be null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection!!).apply { tables[uri.pathSegments[0]]!!.forEach { row -> addRow(projection.map { row.get(it) }) } }

    /**
     * Removes the row whose _id is the URI's trailing id and reports 1, or 0 if no row matched;
     * the selection is ignored.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (tables[uri.pathSegments[0]]!!.removeIf { it.getAsLong("_id") == ContentUris.parseId(uri) }) 1 else 0
}

@RunWith(RobolectricTestRunner::class)
class ChannelRecommendationManagerTest {
    /**
     * Port 0 takes any free port; each test instance gets its own server, which tearDown stops.
     */
    private val server = RadioApiServer.start(0)

    @After
    fun tearDown() {
        AppStart.reset()
        server.stop()
    }

    private lateinit var tv: TvProvider
    private lateinit var playerController: ActivityController<PlayMusicActivity>
    /**
     * A getter, so each use reads the activity that the controller currently holds.
     */
    private val player get() = playerController.get()

    /** A start on a TV (with its TV provider) whose user set the given radio country. */
    private fun startOnTv(country: String) {
        val context = RuntimeEnvironment.getApplication()
        OnlineRadiosApi.baseUrl = server.baseUrl
        // The UI mode is set to television before the app starts, so the app starts as it would on
        // a TV.
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Binds the provider to the system TV authority, so the app's TvContract URIs resolve to
        // it.
        tv = Robolectric.buildContentProvider(TvProvider::class.java).create(TvContract.AUTHORITY).get()
        MediaHost.install()
        AppStart.host()
        AppStart.setupDone(country)
        AppStart.launchSplash()
        playerController = AppStart.followToPlayer()
        // runUntil returns whether its condition came true in time; the assert fails the start if
        // no preview program was ever published.
        assertTrue(AppStart.runUntil(60000) { tv.tables["preview_program"]!!.isNotEmpty() })
    }

    /** The user stars a station of the radio tab's "All stations"; the titles of the channel's programs. */
    private fun star(station: String): List<String> {
        shadowOf(player).clickMenuItem(R.id.onlineRadioMenu)
        // The category grid counts as ready only once it has an adapter and is visible.
        AppStart.runUntil(60000) { player.findViewById<RecyclerView>(R.id.gridViewCategoriesRadios)?.run { adapter != null && visibility == View.VISIBLE } == true }
        ListRows.rowWith(player.findViewById(R.id.gridViewCategoriesRadios), R.id.radio_category_name, "All stations").performClick()
        AppStart.runUntil(60000) { player.findViewById<RecyclerView>(R.id.gridViewCategoryRadios)?.adapter != null }
        ListRows.rowWith(player.findViewById(R.id.gridViewCategoryRadios), R.id.radio_station_name, station)
            .findViewById<View>(R.id.online_radio_favorite).performClick()
        // The titles are read right after the star click, with no wait, in the order the provider
        // received the rows.
        return tv.tables["preview_program"]!!.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) }
    }

    @Test
    fun tvChannelProgramsFollowTheStationsAndAnOpenedProgramPlays() {
        startOnTv("US")
        // A station starred on the TV joins the channel, in front of the promoted stations of the server.
        assertEquals(listOf("Indie Lane", "Harbor Rock FM", "Blue Note Jazz"), star("Indie Lane"))

        // The user opens the second program on the home screen, the player still open.
        val program = tv.tables["preview_program"]!![1].getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)
        // The program's URI is delivered to the splash screen as an ACTION_VIEW intent, and
        // followToOpenPlayer continues into the player that is already open.
        AppStart.launchSplash(Intent(Intent.ACTION_VIEW, Uri.parse(program)))
        AppStart.followToOpenPlayer(playerController)
        assertTrue(MediaHost.playing("Harbor Rock FM"))
        // The stream URL must point at this test's local server.
        assertEquals("${server.baseUrl}/stream/rock", MediaPlayerState.currentTrack!!.streamUrl)
    }

    @Test
    fun aSingleRecommendedStationMakesTheChannel() {
        startOnTv("GB")
        // With country GB, the channel holds only the starred station.
        assertEquals(listOf("Chart Pop London"), star("Chart Pop London"))
    }
}
