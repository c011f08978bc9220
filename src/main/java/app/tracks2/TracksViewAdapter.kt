/*
 * Shows the shared sorted track list from TracksListGenerator in a RecyclerView and lets the user
 * play or queue a track from a row. onCreateViewHolder inflates and sizes each row, and
 * onBindViewHolder creates a TrackBinder that fills the row's text and starts loadArtwork on the
 * adapter's background scope. Artwork sources are tried in this order: an image in a matching
 * folder playlist, online artist artwork, art embedded in the file, an image found through any
 * playlist, and finally the placeholder. Filtering goes through ItemsFilter over the current
 * playlist, and publishResults swaps the sorted list, reapplies the sort and redraws every row.
 * The companion scrolling flag is shared with every bind, and releaseResources cancels the last
 * artwork load and closes the play-count database.
 */
package app.tracks2

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.common.animation.Animations
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import app.format.TrackFormatter
import app.image.ImageManager
import app.mediabrowser.MediaBrowserManager
import app.metadata.MetadataFetcher
import app.search.Filterable
import app.search.ItemsFilter
import app.tracklist.TracksListUi
import app.tracks.TracksListGenerator
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.artist_track_info_puller.models.ArtistDetails
import com.zennerel.core.local_database.PlayedTracksDatabase
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Track
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zennerel.common.file_path.FilePath
import sorting.SortView

class TracksViewAdapter(
    private val context: Context,
    private val sortView: SortView
) : RecyclerView.Adapter<TracksViewAdapter.TrackViewHolder>(), Filterable<Track> {

    private val tag = "TracksViewAdapter"
    /**
     * Source of the play counts shown in each row; releaseResources closes it.
     */
    private val localDatabase = PlayedTracksDatabase(context)
    private val artistInfoPuller = ArtistDetailsCache()
    /**
     * SupervisorJob keeps one failed artwork load from cancelling the other loads in this scope,
     * and Default keeps file and network lookups off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only the most recently launched artwork job, whatever its row; each loadArtwork call
     * overwrites it, and TrackBinder copies it into the holder straight after the call.
     */
    private var loadJob: Job? = null

    companion object {
        /**
         * Companion state, so it is shared by every adapter instance; while true, TrackBinder sets
         * only the title and the highlight.
         */
        private var scrolling: Boolean = false
        fun isScrolling() = scrolling
        fun setScrolling(value: Boolean) {
            scrolling = value
        }
    }

    /**
     * Returns null for any position outside the list, such as -1 from a holder that is no longer
     * attached; the !! requires the sorted list to be set.
     */
    private fun getTrack(position: Int): Track? {
        return if (position >= 0 && position < TracksListGenerator.getSortedTracks()!!.size) {
            TracksListGenerator.getSortedTracks()!![position]
        } else {
            null
        }
    }

    /**
     * Matches a folder playlist whose name equals the album and whose parent folder equals the
     * artist, ignoring case; album "Blue" by "Ann" matches playlist "blue" under folder "ANN". A
     * track with a null album or artist never matches, and the result is null when no playlist
     * matches.
     */
    private fun findPlaylistPath(track: Track): String? {
        val folderPlaylist = WexPlaylistLoader.folderPlaylists?.firstOrNull { playlist ->
            track.album != null && playlist.folderPlaylistOrAlbumName!!.equals(track.album!!, ignoreCase = true) &&
                    track.artist != null && playlist.parentFolderOrArtist!!.equals(track.artist!!, ignoreCase = true)
        }
        return folderPlaylist?.let { FilePath.findFirstImagePath(it.rootPathOfPlaylist) }
    }

    private fun loadArtwork(context: Context, track: Track?, imageView: ImageView?) {
        // A missing track or view ends the call without starting a job.
        if (track == null || imageView == null) return

        loadJob = scope.launch {
            try {
                // Local artwork logic
                val localPath: String? = findPlaylistPath(track)
                // Every bitmap is requested at 88 by 88, with the music-note drawable as the
                // fallback resource.
                if (!localPath.isNullOrEmpty()) {
                    val resizeBitmap = ImageManager.loadSizedBitmap(
                        context,
                        localPath,
                        R.drawable.twotone_music_note_white_24dp,
                        88,
                        88
                    )
                    // Views may only be touched on the main thread; the new image then fades from
                    // alpha 0 to 1 over 350.
                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(resizeBitmap)
                        imageView.contentDescription = track.artist
                        Animations().alphaAnimation(0, 1, 350, imageView)
                    }
                    // Returning here keeps the lower-priority sources from overwriting the image
                    // just set.
                    return@launch
                } else {
                    // The online artist lookup runs only when no local folder image was found.
                    val artistDetails: ArtistDetails? = if (track.artist != null) {
                        artistInfoPuller.getArtistDetails(context, track.artist!!)
                    } else {
                        null
                    }
                    val onlineArtistArtworkPath = if (artistDetails != null) artistDetails.artworkAsUrl else null
                    // An empty URL counts as no artwork and falls through to the embedded-art
                    // check.
                    if (onlineArtistArtworkPath != null && onlineArtistArtworkPath.isNotEmpty()) {
                        val resizeBitmap = ImageManager.loadSizedBitmap(
                            context,
                            onlineArtistArtworkPath,
                            R.drawable.twotone_music_note_white_24dp,
                            88,
                            88
                        )

                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(resizeBitmap)
                            imageView.contentDescription = track.artist
                            Animations().alphaAnimation(0, 1, 350, imageView)
                        }
                        return@launch
                    }
                }

                // Embedded artwork logic
                val embeddedArtwork = MetadataFetcher.extractEmbeddedArt(track.path)

                // The embedded bytes are decoded and resized to the same 88 by 88 as the other
                // sources.
                if (embeddedArtwork != null) {
                    val resizeBitmap = ImageManager.resizeBitmap(
                        88, 88,
                        BitmapFactory.decodeByteArray(embeddedArtwork, 0, embeddedArtwork.size)
                    )

                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(resizeBitmap)
                        imageView.contentDescription = track.artist
                        Animations().alphaAnimation(0, 1, 350, imageView)
                    }
                    return@launch
                } else {
                    // Searches every loaded playlist by track id; if allPlaylists is null, the !!
                    // throws into the catch below and the view keeps its current image.
                    val externalPath = FilePath.findImagePathForTrackInPlaylists(
                        context,
                        track.id, WexPlaylistLoader.allPlaylists!!
                    )
                    // A blank path means no image was found, so the placeholder branch runs.
                    if (!externalPath.isBlank()) {
                        val resizeBitmap = ImageManager.loadSizedBitmap(
                            context,
                            externalPath,
                            R.drawable.twotone_music_note_white_24dp,
                            88,
                            88
                        )

                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(resizeBitmap)
                            imageView.contentDescription = track.artist
                            Animations().alphaAnimation(0, 1, 350, imageView)
                        }
                    } else {
                        // No artwork found, reset imageView
                        // The placeholder is set explicitly so a reused holder does not keep the
                        // previous track's artwork.
                        withContext(Dispatchers.Main) {
                            imageView.contentDescription = track.artist
                            imageView.setImageResource(R.drawable.twotone_music_note_white_24dp)
                        }
                    }
                }
            } catch (e: Exception) {
                // Artwork loading failures are ignored
            }
        }
    }

    /**
     * Caches the row's views, sizes the row to the list, and wires the row and queue clicks.
     */
    inner class TrackViewHolder(itemView: View, parent: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        val trackElementRoot: LinearLayout
        val trackMainLayout: LinearLayout
        val artistAlbumView: TextView
        val positionView: TextView
        val bitrateView: TextView
        val nameView: TextView
        val durationView: TextView
        val playedCountView: TextView
        val queueView: TextView
        val queueParentView: AppCompatImageView
        val imageView: ImageView
        /** The artwork load started by this row's latest bind. */
        var artworkJob: Job? = null

        init {
            trackElementRoot = itemView.findViewById(R.id.track_element_root)
            trackMainLayout = itemView.findViewById(R.id.trackElementMainLayout)
            val layoutParams = trackElementRoot.layoutParams

            // Before ElementSizeManager has a size, the height is set only after the parent's
            // first layout; once a size exists, it is set right away.
            if (!ElementSizeManager.isThereListViewElementsSizeCalculated()) {
                parent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A parent that has not been measured yet reports zero, so the listener
                        // stays registered until both sides are positive and then removes itself
                        // so it runs only once.
                        if (parent.measuredHeight > 0 && parent.measuredWidth > 0) {
                            parent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                            trackElementRoot.layoutParams = layoutParams
                        }
                    }
                })
            } else {
                layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                trackElementRoot.layoutParams = layoutParams
            }

            artistAlbumView = itemView.findViewById(R.id.artist_album_info)
            positionView = itemView.findViewById(R.id.track_position)
            bitrateView = itemView.findViewById(R.id.track_bitrate)
            nameView = itemView.findViewById(R.id.track_name)
            durationView = itemView.findViewById(R.id.track_duration)
            playedCountView = itemView.findViewById(R.id.track_played_count)
            queueView = itemView.findViewById(R.id.queTrackView)
            queueParentView = itemView.findViewById(R.id.queTrackParent)
            imageView = itemView.findViewById(R.id.trackImageView)

            // Both listeners pass the adapter in, so the handlers can look up the track at the
            // holder's current position.
            trackElementRoot.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@TrackViewHolder.onTrackClick(this@TracksViewAdapter, v)
                }
            })
            queueParentView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@TrackViewHolder.onQueueClick(this@TracksViewAdapter, v)
                }
            })
        }

        /**
         * Fades the row in and sends the track, serialized under the key "track", with the
         * session's play action; nothing is sent when the position has no track or there is no
         * controller.
         */
        private fun TrackViewHolder.onTrackClick(adapter: TracksViewAdapter, v: View?) {
            val animationHelper = Animations()
            animationHelper.alphaAnimation(0, 1, 350, trackElementRoot)

            val track = adapter.getTrack(adapterPosition)
            track?.let {
                val bundle = Bundle().apply {
                    putSerializable("track", it)
                }
                val mediaController = MediaBrowserManager.getController()
                mediaController?.transportControls?.sendCustomAction(MediaSessionController.getPlayAction(), bundle)
            }
        }

        /**
         * After adding the track, the queue view shows the new total queue size rather than this
         * track's place; a queue of 3 shows "4".
         */
        private fun TrackViewHolder.onQueueClick(adapter: TracksViewAdapter, v: View?) {
            val animationHelper = Animations()
            animationHelper.alphaAnimation(0, 1, 350, queueParentView)
            val track: Track? = adapter.getTrack(adapterPosition)
            track?.let {
                TrackQueueState.addTrackToQueue(it)
                queueView.setText("" + TrackQueueState.getTracksQueueSize())
            }
        }
    }

    /**
     * Created once per bind; its work runs in viewModelScope, which uses the main dispatcher, so
     * it can write to the views directly.
     */
    inner class TrackBinder(private val holder: TrackViewHolder, private val position: Int) : ViewModel() {
        private var currentTrack: Track? = null
        private var playCountText = ""
        private var durationText: String = context.getString(R.string.not_available)

        init {
            viewModelScope.launch {
                // A load started for this row's earlier track must not write into it now.
                holder.artworkJob?.cancel()
                // Positions beyond the current list are skipped; a track with a null duration is
                // skipped too, so the row keeps whatever it showed before.
                if (position < TracksListGenerator.getSortedTracks()!!.size) {
                    currentTrack = TracksListGenerator.getSortedTracks()!![position]
                    val track = currentTrack
                    track?.let {
                        if (it.duration != null) {
                            holder.nameView.text = it.title
                            if (!isScrolling()) {
                                // Duration is stored in milliseconds and is formatted as seconds;
                                // 215000 becomes 215.0.
                                durationText = TrackFormatter.formatDuration(it.duration!!.toFloat() / 1000)
                                playCountText = localDatabase.getPlayCount(it.id.toInt())

                                // Artist and album are joined by a small white bullet, and the
                                // number shown counts from 1, so position 0 shows "1".
                                holder.artistAlbumView.text = it.artist + " \u25e6 " + it.album
                                holder.positionView.text = (position + 1).toString()

                                // A bitrate of 0 shows the not-available text; either way " Kbps"
                                // is appended, so 320 shows "320 Kbps".
                                holder.bitrateView.text = (if (it.bitrate == 0L) context.getString(R.string.not_available) else it.bitrate.toString()) + " Kbps"
                                holder.durationView.text = context.getString(R.string.duration) + " " + durationText
                                holder.queueView.text = context.getString(R.string.que_track)
                                holder.playedCountView.text = context.getString(R.string.playcounts) + " " + playCountText

                                val trackIndexInQueue = TrackQueueState.getTrackIndexInQueue(it.id)
                                // Replaces the label set above with the track's place in the
                                // queue, or an empty string when it is not queued.
                                holder.queueView.text = (trackIndexInQueue ?: "").toString()
                                loadArtwork(context, it, holder.imageView)
                                // loadJob is assigned when the launch returns, so this reads the
                                // job just started for this row; the row's next bind cancels it.
                                holder.artworkJob = loadJob
                            }

                            // The highlight is set even while scrolling, and it compares list
                            // positions, so it follows the sorted order.
                            val selectedTrackIndex = TracksListUi.getPlayingTrackIndex()
                            if (selectedTrackIndex != null && selectedTrackIndex == position) {
                                val colorMain = ContextCompat.getColor(context, R.color.playlist_builder_selected_track_color)
                                holder.trackMainLayout.setBackgroundColor(colorMain)
                            } else {
                                holder.trackMainLayout.setBackgroundColor(Color.TRANSPARENT)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Building the binder starts the bind; the object is not kept.
     */
    fun bindHolder(holder: TrackViewHolder, position: Int) {
        TrackBinder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.element_track_listview, parent, false)
        return TrackViewHolder(view, parent)
    }

    /**
     * Only the latest artwork job is tracked here, so this cancel reaches that job alone.
     */
    fun releaseResources() {
        loadJob?.cancel()
        loadJob = null
        localDatabase.close()
    }

    /**
     * Clears the current sorted list, installs the filter results, reapplies the sort view, and
     * redraws every row.
     */
    override fun publishResults(resultsToPost: ArrayList<Track>) {
        if (TracksListGenerator.getSortedTracks() != null) {
            TracksListGenerator.getSortedTracks()!!.clear()
        }
        TracksListGenerator.setSortedTracks(resultsToPost)
        sortView.applySort()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (TracksListGenerator.getSortedTracks() != null) {
            TracksListGenerator.getSortedTracks()!!.size
        } else {
            0
        }
    }

    /**
     * Filters on the "artist" and "title" fields of the current playlist's tracks, or on an empty
     * list when there is no playlist or it has no tracks.
     */
    override fun getFilter(): Filter {
        val currentPlaylist = WexPlaylistLoader.currentPlaylist
        val tracks = currentPlaylist?.tracks
        return if (tracks == null || tracks.isEmpty()) {
            ItemsFilter(this, ArrayList(), arrayListOf("artist", "title"))
        } else {
            ItemsFilter(this, WexPlaylistLoader.currentPlaylist!!.tracks, arrayListOf("artist", "title"))
        }
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        bindHolder(holder, position)
    }
}
