/*
 * Groups the views of an artist details screen so that they can be passed around as one object.
 */
package com.zennerel.core.artist_track_info_puller.models

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView

/**
 * Only the image view and the loading spinner are non-null; every other view may be absent and has
 * to be null-checked.
 */
class ArtistDetailsViewsHolder(
    val mainArtistLayout: LinearLayout?,
    val artistImageView: ImageView,
    val loadingArtistDetailsSpinner: ProgressBar,
    val artistInfoTextView: TextView?,
    val topTracksTableLayout: TableLayout?,
    val topAlbumsTableLayout: TableLayout?,
    val artistDetailsEnableDisableTextView: TextView?
)
