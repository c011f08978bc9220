/*
 * Checks crossfading between consecutive tracks with crossfade on. Once the first track's player
 * has reached full volume, the next track starts quietly while the first is still loud. The
 * newcomer then rises to full volume, and at the end its player is the only one still managed.
 */
package app.audio

import app.externalaudio.ManageMediaPlayers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class CrossFaderTest {
    @get:Rule val dir = TemporaryFolder()

    @After fun tearDown() = AppStart.reset()

    @Test
    fun nearTheEndTheNextTrackFadesInOverTheFadingOutOne() {
        MediaHost.playFromList(dir.root, "one", "one", "two", crossFade = true, seconds = 12)
        val first = ManageMediaPlayers.companion.currentPlayer!!
        assertTrue(MediaHost.runUntil { first.volume == 1.0f })
        assertTrue(MediaHost.playing("two"))
        val second = ManageMediaPlayers.companion.currentPlayer!!
        // Just after the switch the two volumes cross: the new player is below half and the old
        // one still above half, so both are sounding together.
        assertTrue(second.volume < 0.5f && first.volume > 0.5f)
        assertTrue(MediaHost.runUntil(5000) { second.volume == 1.0f })
        assertEquals(listOf(second), ManageMediaPlayers.getMediaPlayers().map { it.mediaPlayer })
    }
}
