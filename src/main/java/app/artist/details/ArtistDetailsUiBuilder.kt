/*
 * Fills the artist details screen from an ArtistDetails object into the views of an
 * ArtistDetailsViewsHolder, with all behaviour reached statically through the companion.
 * hideArtistInfo puts the screen into its loading state and empties the text and table rows.
 * bindArtistDetails then either renders the bio plus up to ten top track and album rows, or falls
 * back to showNotAvailable. Both of those paths finish in showContent, which hides the spinner and
 * reveals the layout. Rows are appended after the single child that clearTopRows keeps in each
 * table, and their backgrounds alternate between two alpha colours.
 */
package app.artist.details

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import app.artist.details.ArtistDetailsFormatter.Companion as ArtistDetailsFormatter
import app.image.ImageManager
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTopAlbum
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTopTrack
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsViewsHolder
import com.zennerel.music_player.R
import com.zennerel.common.animation.Animations

/**
 * Abstract, with every member in the companion object, so callers use the class name instead of
 * creating instances.
 */
internal abstract class ArtistDetailsUiBuilder {

    /**
     * Calls written as ArtistDetailsUiBuilder.showContent resolve to this companion.
     */
    companion object ArtistDetailsUi {

        private fun onArtistImageClick(view: View?) {
        }

        /**
         * INVISIBLE hides the content but keeps its space in the layout while the spinner shows.
         */
        private fun showLoadingState(artistDetailsViewsHolder: ArtistDetailsViewsHolder) {
            artistDetailsViewsHolder.loadingArtistDetailsSpinner.visibility = View.VISIBLE
            artistDetailsViewsHolder.mainArtistLayout?.visibility = View.INVISIBLE
        }

        /**
         * Leaves exactly one child, the first, in each table and removes the rest. Any exception,
         * including a null table hitting !!, is caught and logged, so this method does not throw.
         */
        fun clearTopRows(artistDetailsViewsHolder: ArtistDetailsViewsHolder) {
            try {
                // Removes from the end, so the remaining indices stay valid. For example, a
                // childCount of 4 removes indices 3, 2 and 1 and keeps index 0.
                var i: Int = artistDetailsViewsHolder.topTracksTableLayout!!.childCount
                while (i != 1) {
                    artistDetailsViewsHolder.topTracksTableLayout!!.removeViewAt(i - 1)
                    i -= 1
                }
                // This runs in the same try block, so a failure on the tracks table also skips
                // clearing the albums table.
                i = artistDetailsViewsHolder.topAlbumsTableLayout!!.childCount
                while (i != 1) {
                    artistDetailsViewsHolder.topAlbumsTableLayout!!.removeViewAt(i - 1)
                    i -= 1
                }
            } catch (e: Exception) {
                Log.d("ArtistBioAndTopTracksBuilderUI", "Failed to remove TopTracks rows!", e)
            }
        }

        private fun addTopAlbums(
            context: Context,
            currentArtistDetails: ArtistDetails,
            artistDetailsViewsHolder: ArtistDetailsViewsHolder
        ) {
            var useAlpha60Color: Boolean
            // Caps the formatter's list at ten rows before inflating.
            var newTop10Albums = ArtistDetailsFormatter.buildTopAlbums(currentArtistDetails)
            if (newTop10Albums.size > 10)
                newTop10Albums = newTop10Albums.take(10) as ArrayList<ArtistDetailsTopAlbum>
            // The first row gets the 60% alpha background and the colours alternate from there:
            // rows 1, 3 and 5 get 60%, rows 2 and 4 get 40%.
            useAlpha60Color = true
            for (topAlbum in newTop10Albums) {
                // mainArtistLayout is passed only for layout parameters with attach set to false,
                // because the row is added to topAlbumsTableLayout at the end of the loop.
                val topAlbumRow = LayoutInflater.from(context).inflate(
                    R.layout.element_artist_details_top_album,
                    artistDetailsViewsHolder.mainArtistLayout,
                    false
                ) as TableLayout

                val topAlbumArtworkImageViewDummy: ImageView =
                    topAlbumRow.findViewById(R.id.topAlbumArtworkImageView)!!
                // Loads the album artwork URL into the row, with baseline_album_white_48dp as the
                // drawable argument.
                ImageManager.loadImageInto(
                    context,
                    topAlbum.topAlbumArtworkUrl,
                    "",
                    topAlbumArtworkImageViewDummy,
                    R.drawable.baseline_album_white_48dp
                )

                val topAlbumTitleDummy: TextView =
                    topAlbumRow.findViewById(R.id.topAlbumTitleTextView)!!

                topAlbumTitleDummy.isClickable = true
                // LinkMovementMethod lets links inside the HTML-rendered title respond to taps.
                topAlbumTitleDummy.movementMethod = LinkMovementMethod.getInstance()
                topAlbumTitleDummy.text = ArtistDetailsFormatter.fromHtml(topAlbum.topAlbumName)
                topAlbumTitleDummy.maxLines = 2

                val topAlbumPlaycountsDummy: TextView =
                    topAlbumRow.findViewById(R.id.topAlbumPlaycountsTextView)!!

                topAlbumPlaycountsDummy.text = topAlbum.topAlbumPlaycounts

                val topAlbumTableLayoutDummy: TableLayout =
                    topAlbumRow.findViewById(R.id.topAlbumTableLayoutDummy)!!

                if (useAlpha60Color) {
                    useAlpha60Color = false
                    topAlbumTableLayoutDummy.setBackgroundResource(R.color.default_color_with_alpha_60p)
                } else {
                    useAlpha60Color = true
                    topAlbumTableLayoutDummy.setBackgroundResource(R.color.default_color_with_alpha_40p)
                }

                // If topAlbumsTableLayout is null, the safe call drops the row without error.
                artistDetailsViewsHolder.topAlbumsTableLayout?.addView(topAlbumRow)
            }
        }

        private fun addTopTracks(
            context: Context,
            currentArtistDetails: ArtistDetails,
            artistDetailsViewsHolder: ArtistDetailsViewsHolder
        ) {
            var useAlpha60Color: Boolean
            // Same ten-row cap and alternating colours as addTopAlbums, but each row shows title,
            // playcounts and listeners and has no artwork.
            var newTop10Tracks = ArtistDetailsFormatter.buildTopTracks(currentArtistDetails)
            if (newTop10Tracks.size > 10)
                newTop10Tracks = newTop10Tracks.take(10) as ArrayList<ArtistDetailsTopTrack>
            useAlpha60Color = true
            for (topTrack in newTop10Tracks) {
                val topTrackRow = LayoutInflater.from(context).inflate(
                    R.layout.element_artist_details_top_track,
                    artistDetailsViewsHolder.mainArtistLayout,
                    false
                ) as TableLayout

                val topTrackTitleDummy: TextView =
                    topTrackRow.findViewById(R.id.topTrackTitleDummy)!!

                topTrackTitleDummy.isClickable = true
                topTrackTitleDummy.movementMethod = LinkMovementMethod.getInstance()
                topTrackTitleDummy.text = ArtistDetailsFormatter.fromHtml(topTrack.topTrackTitle)
                topTrackTitleDummy.maxLines = 2

                val topTrackPlaycountsDummy: TextView =
                    topTrackRow.findViewById(R.id.topTrackPlaycountsDummy)!!

                topTrackPlaycountsDummy.text = topTrack.topTrackPlaycounts

                val topTrackListenersDummy: TextView =
                    topTrackRow.findViewById(R.id.topTrackListenersDummy)!!

                topTrackListenersDummy.text = topTrack.topTrackListeners

                val topTrackTableLayoutDummy: TableLayout =
                    topTrackRow.findViewById(R.id.topTrackTableLayoutDummy)!!

                if (useAlpha60Color) {
                    useAlpha60Color = false
                    topTrackTableLayoutDummy.setBackgroundResource(R.color.default_color_with_alpha_60p)
                } else {
                    useAlpha60Color = true
                    topTrackTableLayoutDummy.setBackgroundResource(R.color.default_color_with_alpha_40p)
                }

                // If topTracksTableLayout is null, the safe call drops the row.
                artistDetailsViewsHolder.topTracksTableLayout?.addView(topTrackRow)
            }
        }

        /**
         * Undoes showLoadingState: the layout becomes visible and the spinner is removed from the
         * layout with GONE.
         */
        private fun showContent(artistDetailsViewsHolder: ArtistDetailsViewsHolder) {
            artistDetailsViewsHolder.mainArtistLayout?.requestFocus()
            artistDetailsViewsHolder.mainArtistLayout?.visibility = View.VISIBLE
            artistDetailsViewsHolder.loadingArtistDetailsSpinner.visibility = View.GONE
        }

        /**
         * Shows the fallback state: a placeholder person icon, the enable/disable hint and a
         * not-available message, with both tables cleared. It then calls showContent so the
         * spinner goes away.
         */
        fun showNotAvailable(
            context: Context,
            artistDetailsViewsHolder: ArtistDetailsViewsHolder
        ) {
            artistDetailsViewsHolder.artistImageView.visibility = View.VISIBLE

            // The handler it calls has an empty body, so a tap on the image has no visible effect.
            artistDetailsViewsHolder.artistImageView.setOnClickListener { view ->
                onArtistImageClick(
                    view
                )
            }

            artistDetailsViewsHolder.artistImageView.setImageResource(R.drawable.baseline_person_white_48dp)

            artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.text =
                context.getString(R.string.artistDetailsEnableDisableText)
            artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.visibility =
                View.VISIBLE
            artistDetailsViewsHolder.artistInfoTextView?.text =
                context.getString(R.string.not_available)

            clearTopRows(artistDetailsViewsHolder)
            // mainArtistLayout must be non-null because of !!. The 1500 ms fade runs only when the
            // layout is already on screen.
            if (artistDetailsViewsHolder.mainArtistLayout!!.isShown) {
                Animations().alphaAnimation(
                    0,
                    1,
                    1500,
                    artistDetailsViewsHolder.mainArtistLayout
                )
            }
            ArtistDetailsUiBuilder.showContent(artistDetailsViewsHolder)
        }

        fun hideArtistInfo(
            artistDetailsViewsHolder: ArtistDetailsViewsHolder
        ) {
            // Switches to the spinner first, so the text and rows below are reset while the
            // content is hidden.
            ArtistDetailsUiBuilder.showLoadingState(artistDetailsViewsHolder)
            artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.text = ""
            artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.visibility =
                View.GONE
            artistDetailsViewsHolder.artistInfoTextView?.text = ""
            clearTopRows(artistDetailsViewsHolder)
            if (artistDetailsViewsHolder.mainArtistLayout!!.isShown) {
                Animations().alphaAnimation(
                    0,
                    1,
                    350,
                    artistDetailsViewsHolder.mainArtistLayout
                )
            }
        }

        /**
         * Content counts as available only with a non-blank bio and at least one top track;
         * topAlbums is not checked. For example, a bio with an empty top track list goes to
         * showNotAvailable.
         */
        fun bindArtistDetails(
            context: Context,
            currentArtistDetails: ArtistDetails,
            artistDetailsViewsHolder: ArtistDetailsViewsHolder
        ) {
            if (!currentArtistDetails.artistInfo.isNullOrBlank() && !currentArtistDetails.topTracks.isNullOrEmpty()) {
                artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.text = ""
                artistDetailsViewsHolder.artistDetailsEnableDisableTextView?.visibility =
                    View.GONE
                artistDetailsViewsHolder.artistInfoTextView?.isClickable = true
                artistDetailsViewsHolder.artistInfoTextView?.movementMethod =
                    LinkMovementMethod.getInstance()
                artistDetailsViewsHolder.artistInfoTextView?.text =
                    ArtistDetailsFormatter.fromHtml(currentArtistDetails.artistInfo!!)
                // These calls only append rows. The tables need clearing beforehand, through
                // hideArtistInfo or clearTopRows, or rows from the previous artist stay.
                addTopTracks(context, currentArtistDetails, artistDetailsViewsHolder)
                addTopAlbums(context, currentArtistDetails, artistDetailsViewsHolder)
                // mainArtistLayout must be non-null because of !!. The fade runs on every
                // successful bind, whether or not the layout is shown.
                Animations().alphaAnimation(
                    0,
                    1,
                    1500,
                    artistDetailsViewsHolder.mainArtistLayout!!
                )
            } else {
                showNotAvailable(context, artistDetailsViewsHolder)
            }
            // Runs for both branches, so the spinner is hidden on success and on fallback alike.
            showContent(artistDetailsViewsHolder)
        }
    }
}
