/*
 * Stateless helpers for artist details: one turns the top tracks into an HTML string, one turns
 * HTML into a Spanned on any API level, and two checks decide whether a search needs to run.
 */
package com.zennerel.core.artist_track_info_puller.modules

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.zennerel.activities.R
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

class ArtistDetailsCommons constructor(val context: Context) {

    private val tag: String = "ArtistDetailsCommons"

    companion object {
        /**
         * Builds one HTML link per top track, pointing to a YouTube search for "artist - name",
         * with play count and listener lines under it; a blank line separates entries but does not
         * follow the last one, so an empty list gives an empty string.
         */
        fun buildTopTracks(context: Context, currentArtistDetails: ArtistDetails): String {
            // Reset local track info
            var trackInfo = ""

            // For each track in the track list
            for (i in currentArtistDetails.topTracks!!.indices) {
                // Get the name, playcount and listeners
                val name = currentArtistDetails.topTracks!![i].name
                // Counts must be whole-number strings or BigInteger throws NumberFormatException;
                // US grouping turns "1234567" into "1,234,567".
                val playcount = NumberFormat.getNumberInstance(Locale.US).format(BigInteger(currentArtistDetails.topTracks!![i].playcount))
                val listeners = NumberFormat.getNumberInstance(Locale.US).format(BigInteger(currentArtistDetails.topTracks!![i].listeners))

                // Add the current entry to the current text
                trackInfo += "<a href='https://www.youtube.com/results?search_query=${currentArtistDetails.artist} - $name'>$name</a>" +
                        "<br>" + context.getString(R.string.playcountsArtistDetails) + " $playcount" + "<br>" + context.getString(R.string.listenersArtistDetails) + " $listeners"

                // Add space between each track
                if (i != currentArtistDetails.topTracks!!.size - 1) trackInfo += "<br><br>"
            }

            return trackInfo
        }

        /**
         * API 24 and up use the overload that takes flags; older devices use the one-argument
         * form, and suppressing DEPRECATION silences its warning.
         */
        @Suppress("DEPRECATION")
        fun getHtmlString(content: String): Spanned {
            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                }
                else -> {
                    Html.fromHtml(content)
                }
            }
        }

        /**
         * Returns false only when artist, album images, artist info and top tracks are all
         * non-empty and the lowercased artist contains both lowercased search strings; any empty
         * field or mismatch means searching again.
         */
        fun shouldContinueSearch(currentArtistDetails: ArtistDetails, trackToSearch: String, artistToSearch: String): Boolean {
            return !(
                    (currentArtistDetails.artist.isNotEmpty() &&
                            currentArtistDetails.albumImages!!.isNotEmpty() &&
                            currentArtistDetails.artistInfo!!.isNotEmpty() &&
                            currentArtistDetails.topTracks!!.isNotEmpty()) &&
                            (currentArtistDetails.artist.toLowerCase(Locale.ROOT).replace("\\s+", "").contains(artistToSearch.toLowerCase(Locale.ROOT).replace("\\s+", "")) &&
                                    currentArtistDetails.artist.toLowerCase(Locale.ROOT).replace("\\s+", "").contains(trackToSearch.toLowerCase(Locale.ROOT).replace("\\s+", ""))))
        }

        /**
         * False only when both the track and the artist are empty.
         */
        fun shouldDoAnySearch(trackToSearch: String, artistToSearch: String): Boolean {
            return trackToSearch.isNotEmpty() || artistToSearch.isNotEmpty()
        }
    }
}
