/*
 * Covers audio handed to the player by another app through an ACTION_VIEW intent sent to the
 * splash screen. A media-store content URI plays the library track with that id, and a second such
 * intent reaches the player that is already open. A foreign provider's URI plays the file at the
 * path its DATA column gives, not the library track that shares its id. An id with no file behind
 * it shows the not-found snackbar and leaves no current track.
 */
package app.externalaudio

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import testsupport.AppStart
import testsupport.MediaHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalAudioPlaybackTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Kept between launches because followToOpenPlayer is handed the running player, which the
     * second intent has to reach.
     */
    private lateinit var player: ActivityController<PlayMusicActivity>

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun audioFileOpenedFromAnotherAppPlays() {
        MediaHost.install()
        AppStart.host(MediaHost.audioFiles(dir.root, "Music/dusk", "Music/noon"))
        AppStart.setupDone()
        // Another app opens the library's dusk (media id 1) with this player.
        AppStart.launchSplash(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/1"), "audio/wav"))
        player = AppStart.followToPlayer()
        // Waits for three signs of playback at once: the shared state says PLAYING, the current
        // track is dusk, and the real player reports that it is playing.
        assertTrue(MediaHost.runUntil {
            MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING && MediaPlayerState.currentTrack?.title == "dusk" &&
                ManageMediaPlayers.companion.currentPlayer?.isPlaying == true
        })
        // Then noon (media id 2), while the player is open.
        AppStart.launchSplash(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/2"), "audio/wav"))
        // This intent arrives while the player is open, so it is followed into the existing
        // activity rather than into a new one.
        AppStart.followToOpenPlayer(player)
        assertTrue(MediaHost.playing("noon"))
    }

    @Test
    fun audioFileOpenedFromAnotherAppsProviderPlaysThatFile() {
        MediaHost.install()
        val root = MediaHost.audioFiles(dir.root, "Music/dusk", "Music/noon")
        AppStart.host(root)
        AppStart.setupDone()
        // A file manager hands over noon under its own id 1 (the library's id of dusk); it tells the file's path.
        ShadowContentResolver.registerProviderInternal("files.example", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(File(root, "Music/noon.wav").path)) }
            override fun getType(uri: Uri) = "audio/wav"
            // The write methods are stubbed out; the test only ever queries this provider.
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        AppStart.launchSplash(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files.example/item/1"), "audio/wav"))
        player = AppStart.followToPlayer()
        assertTrue(MediaHost.playing("noon"))
    }

    @Test
    fun fileThatCannotBeFoundOrReadIsReported() {
        AppStart.host()
        AppStart.setupDone()
        // Id 99 is used as a media id with no readable file behind it in the hosted library.
        AppStart.launchSplash(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/99"), "audio/wav"))
        player = AppStart.followToPlayer()
        val message = player.get().getString(R.string.noExternalAudioFileFound)
        // The message comes from the app's own resources, so the check does not depend on its
        // wording. The snackbar is waited for rather than checked once.
        assertTrue(AppStart.runUntil { player.get().findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == message })
        // A failed open must not leave a track selected.
        assertNull(MediaPlayerState.currentTrack)
    }
}
