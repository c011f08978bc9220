/*
 * Contract for looking up artist data and putting it straight into views: one call fills the text
 * views for artist info and top tracks, and the other loads artwork into an ImageView.
 */
package com.zennerel.core.artist_track_info_puller.interfaces

import android.content.Context
import android.widget.ImageView
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsTextViewHolder

interface SearchForArtistInfoInterface {

    fun getAndSetArtistTextDetails(context: Context?, trackToSearch: String, artistToSearch: String, artistDetailsTextViewHolder: ArtistDetailsTextViewHolder?)

    fun getAndSetArtistArtwork(context: Context?, existingImagePath: String?, trackToSearch: String, artistToSearch: String?,
                                        artistImageView: ImageView?, fallbackIconRes: Int)
}
