/*
 * Checks that ArtistSortOption.matchLabel maps each option's uppercased label back to that option,
 * and that an unknown label falls back to ARTIST.
 */
package app.sort

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtistSortSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun labelMapsBackToItsOptionIgnoringCaseAndFallsBackToArtist() {
        // Only the receiver of matchLabel; TITLE serves for every lookup below.
        val any = ArtistSortSettings.ArtistSortOption.TITLE
        for (option in ArtistSortSettings().sortOptions) {
            assertEquals(option, any.matchLabel(context, option.getLabel(context).uppercase()))
        }
        assertEquals(ArtistSortSettings.ArtistSortOption.ARTIST, any.matchLabel(context, "no such label"))
    }
}
