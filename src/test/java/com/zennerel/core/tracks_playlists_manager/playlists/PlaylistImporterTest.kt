/*
 * Imports playlist files through the playlists tab's "Import playlist" row and checks what
 * UserPlaylistDatabase then holds and what the tab lists. pick taps the row and takes the chooser
 * intent the player started for a result. It feeds a RESULT_OK answer back while the player is
 * paused, as it is while the picker is in front, then resumes it. Entries are matched against the
 * shipped audio library, so stored paths are absolute library paths. Entries outside the library
 * or without a location are dropped. Test playlists come from test resources under /playlists or
 * are written into the temporary folder.
 */
package com.zennerel.core.tracks_playlists_manager.playlists

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.local_database.UserPlaylistDatabase
import com.zennerel.music_player.R
import misatec.RepeatableTasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.DeviceMediaLibrary
import testsupport.ListRows
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistImporterTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val audio = DeviceMediaLibrary.shippedAudio()

    @After
    fun tearDown() {
        RepeatableTasks.stop()
        AppStart.reset()
    }

    /** Taps "Import playlist" and picks the file in the system's document picker. */
    private fun pick(player: ActivityController<PlayMusicActivity>, list: RecyclerView, file: File) =
        pick(player, list, Intent().setData(Uri.fromFile(file)))

    /** Taps "Import playlist", the picker answers with result; the picker's intent. */
    private fun pick(player: ActivityController<PlayMusicActivity>, list: RecyclerView, result: Intent): Intent {
        ListRows.rowWith(list, R.id.playlist_name, "Import playlist").performClick()
        // nextStartedActivityForResult takes the last start-for-result request, whose intent
        // receiveResult needs to route the answer.
        val picker = shadowOf(player.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // The result reaches a paused activity, the state it is in while the picker covers it.
        player.pause()
        shadowOf(player.get()).receiveResult(picker, Activity.RESULT_OK, result)
        player.resume()
        AppStart.runUntil { true }
        // Returned so a test can inspect what the picker was asked to offer.
        return picker
    }

    private fun stored() = UserPlaylistDatabase(RuntimeEnvironment.getApplication()).run { allPlaylists.also { close() } }
        .associate { it.name to Gson().fromJson(it.listOfTracks, Array<String>::class.java).toList() }

    /**
     * Resolves a test resource to a file; the !! throws if the resource is missing.
     */
    private fun shipped(name: String) = File(javaClass.getResource("/playlists/$name")!!.toURI())

    private fun path(name: String) = audio.resolve(name).absolutePath

    @Test
    fun importedXspfAndM3uAreSavedWithTheirLibraryTracks() {
        val player = AppStart.toPlayer()
        val list = ListRows.playlistsTab(player.get())
        // morning.m3u: comments and a blank line, relative paths, one entry not in the library.
        pick(player, list, shipped("morning.m3u"))
        pick(player, list, shipped("evening.xspf"))

        // The m3u's entry that is not in the library is left out and the rest keep file order;
        // morning is named from the file, Evening from the XSPF's own title.
        assertEquals(mapOf(
            "morning" to listOf(path("Morning/sunrise.wav"), path("Evening/dusk.wav")),
            "Evening" to listOf(path("Evening/dusk.wav"), path("Morning/birdsong.wav"))
        ), stored())
        // The imported morning is listed separately from the Morning playlist already there.
        assertEquals(listOf("Create new playlist", "Import playlist", "My music", "Evening", "morning", "Morning", "Nightfall"),
            ListRows.texts(list, R.id.playlist_name))
    }

    @Test
    fun unsupportedOrBrokenFileSavesNothingAndSaysWhy() {
        val player = AppStart.toPlayer()
        val list = ListRows.playlistsTab(player.get())
        // Reads the snackbar text at call time; null while no snackbar is shown.
        val message = { player.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }

        pick(player, list, folder.newFile("tracks.txt").apply { writeText("Morning/sunrise.wav\n") })
        // This message is already there when pick returns, whereas the broken XSPF's message needs
        // the wait below.
        assertEquals("This file is not a supported playlist (XSPF, M3U, M3U8).", message())
        // The unclosed trackList makes the XML malformed.
        pick(player, list, folder.newFile("broken.xspf").apply { writeText("<playlist><trackList></playlist>") })
        AppStart.runUntil { message() == "The playlist could not be imported." }
        assertEquals("The playlist could not be imported.", message())
        // Neither file left a playlist behind.
        assertEquals(emptyMap<String, List<String>>(), stored())
    }

    @Test
    fun pickerOffersM3uFilesAndImportsEveryFileSelected() {
        val player = AppStart.toPlayer()
        val list = ListRows.playlistsTab(player.get())
        // Several files selected in the picker come back as clip data, with no data URI.
        val files = ClipData.newRawUri(null, Uri.fromFile(shipped("morning.m3u"))).apply { addItem(ClipData.Item(Uri.fromFile(shipped("evening.xspf")))) }
        // newRawUri starts the clip with one item and addItem adds the second; no data URI is set.
        val picker = pick(player, list, Intent().apply { clipData = files })

        // Document providers give m3u and m3u8 files the platform's types for them.
        val offered = picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList()
        // The MIME types sit in the request wrapped in the chooser's EXTRA_INTENT.
        assertTrue(offered.containsAll(listOf("audio/x-mpegurl", "application/vnd.apple.mpegurl")))
        assertEquals(setOf("morning", "Evening"), stored().keys)
    }

    @Test
    fun xspfWithoutItsOwnTitleOrWithATrackWithoutLocationIsImported() {
        val player = AppStart.toPlayer()
        val list = ListRows.playlistsTab(player.get())
        // The playlist has no title element, so its name comes from the file name; the Rain track
        // has no location and is skipped.
        pick(player, list, folder.newFile("dawn.xspf").apply { writeText("""
            <playlist version="1" xmlns="http://xspf.org/ns/0/"><trackList>
              <track><title>Sunrise</title><location>Morning/sunrise.wav</location></track>
              <track><title>Rain</title></track>
              <track><location>Evening/dusk.wav</location></track>
            </trackList></playlist>""".trimIndent()) })

        // The two tracks keep their file order, whether or not they had a title.
        assertEquals(mapOf("dawn" to listOf(path("Morning/sunrise.wav"), path("Evening/dusk.wav"))), stored())
    }
}
