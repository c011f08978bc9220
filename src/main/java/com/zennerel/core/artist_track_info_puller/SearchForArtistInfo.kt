/*
 * Looks up artist text and artwork and supplies a fallback display when no artist data is
 * available. The companion object implements SearchForArtistInfoInterface, so callers use the
 * class itself rather than an instance. Both lookup methods first ask
 * ArtistDetailsCommons.shouldDoAnySearch whether the track and artist are worth searching, then
 * hand the work to the textual or the graphic helper. Those helpers do the fetching and view
 * updates asynchronously. currentArtistDetails is a shared, mutable record that starts with four
 * empty strings and two empty lists.
 */
package com.zennerel.core.artist_track_info_puller

import android.content.Context
import android.widget.ImageView

import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.core.artist_track_info_puller.interfaces.SearchForArtistInfoInterface
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTextViewHolder
import com.zennerel.core.artist_track_info_puller.modules.ArtistDetailsCommons
import com.zennerel.core.artist_track_info_puller.modules.ArtistDetailsGraphic
import com.zennerel.core.artist_track_info_puller.modules.ArtistDetailsTextual

class SearchForArtistInfo {

    companion object: SearchForArtistInfoInterface {

        private val tag = "SearchForArtistTrackData"

        // Provide a default value.
        var currentArtistDetails = ArtistDetails(
            "",
            "",
            "",
            "",
            arrayListOf(),
            arrayListOf()
        )

        /**
         * Both helpers are created once with the companion, so every caller shares the same two
         * instances and any state they keep between searches.
         */
        private val artistDetailsTextual =
            ArtistDetailsTextual()
        private val artistDetailsGraphic =
            ArtistDetailsGraphic()

        override fun getAndSetArtistTextDetails(
            context: Context,
            trackToSearch: String,
            artistToSearch: String,
            artistDetailsTextViewHolder: ArtistDetailsTextViewHolder
        ) {

            // The async text lookup starts only when shouldDoAnySearch accepts this track and
            // artist pair. Otherwise the method returns at once and the view holder keeps whatever
            // it showed before.
            if (ArtistDetailsCommons.shouldDoAnySearch(trackToSearch, artistToSearch))
                artistDetailsTextual.asyncGetAndSetArtistTextDetails(
                    context,
                    trackToSearch,
                    artistToSearch,
                    artistDetailsTextViewHolder
                )

        }

        override fun getAndSetArtistArtwork(
            context: Context,
            existingImagePath: String?,
            trackToSearch: String,
            artistToSearch: String,
            artistImageView: ImageView,
            fallbackIconRes: Int
        ) {

            if (ArtistDetailsCommons.shouldDoAnySearch(trackToSearch, artistToSearch))
                // existingImagePath and fallbackIconRes are passed through unchanged, so the
                // graphic helper decides whether to reuse the path or fall back to the icon.
                artistDetailsGraphic.asyncGetAndSetArtistArtwork(
                    context,
                    existingImagePath,
                    trackToSearch,
                    artistToSearch,
                    artistImageView,
                    fallbackIconRes
                )

        }

        fun setArtistDetailsFallback(
            context: Context,
            artistDetailsTextViewHolder: ArtistDetailsTextViewHolder,
            artistImageView: ImageView
        ) {
            
            // Fallback: Set the "Not available" for both artist and top tracks.
            artistDetailsTextViewHolder.artistInfoTextView!!.text = context.getString(R.string.not_available)
            // The top-tracks view may be absent from the holder, so the safe call lets a holder
            // without it still show the artist text.
            artistDetailsTextViewHolder.topTracksTextView?.text = context.getString(R.string.not_available)
            artistImageView.setImageResource(R.drawable.baseline_person_white_48dp)
            // An empty listener replaces any earlier click action on the image, so tapping the
            // placeholder icon does nothing.
            artistImageView.setOnClickListener {}

            // The fade runs only when the layout is currently shown. It animates alpha from 0 to 1
            // over 1250 ms.
            if (artistDetailsTextViewHolder.mainArtistLayout!!.isShown) {
    
                // Fade the layout in.
                Animations().alphaAnimation(0, 1, 1250, artistDetailsTextViewHolder.mainArtistLayout)

            }

        }

    }

}
