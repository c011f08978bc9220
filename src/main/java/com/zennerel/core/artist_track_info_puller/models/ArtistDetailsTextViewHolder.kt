/*
 * Groups the views that show artist details so that one call can fill them all; only the loading
 * spinner is required, and every other view may be null.
 */
package com.zennerel.core.artist_track_info_puller.models

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class ArtistDetailsTextViewHolder (
        val mainArtistLayout: LinearLayout?,
        val loadingArtistDetailsSpinner: ProgressBar,
        val aboutTheArtistTitleTextView: TextView?,
        val artistInfoTextView: TextView?,
        val topTracksTitleTextView: TextView?,
        val topTracksTextView: TextView?,
        val artistDetailsEnableDisableTextView: TextView?
)
