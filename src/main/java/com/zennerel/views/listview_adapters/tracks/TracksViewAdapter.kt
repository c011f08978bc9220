/*
 * Shows the track list held in WexTracksLoader's shared filtered list inside a RecyclerView, one
 * element_track_listview row per track, and keeps no list of its own. Item count, click lookups
 * and binding all read that shared list, and most of them use it with !!, so it must be set before
 * rows are bound or clicked. Filtering runs ItemsFilter over the active playlist's tracks and
 * posts the results back through updateFilteredData, which replaces the shared list and redraws
 * every row. Each bind starts a LoadTrackViewModel coroutine that looks the track up again by its
 * media store id and fills the row's views. Tapping a row sends a play action to the media
 * controller, and tapping the queue icon adds the track to TrackQueueState.
 */
package com.zennerel.views.listview_adapters.tracks

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.formaters.Formatter
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.local_database.PlayedTracksDataBase
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.searching_filter.ItemsFilter
import com.zennerel.core.searching_filter.WexFilterable
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track
import kotlinx.coroutines.launch

/**
 * Implements WexFilterable so that ItemsFilter can hand its results back to this adapter through
 * updateFilteredData.
 */
class TracksViewAdapter(val context: Context) : RecyclerView.Adapter<TracksViewAdapter.TrackViewHolder>(),
    WexFilterable<Track> {

    private val tag: String = "TracksViewAdapter"
    /**
     * A single Animations instance serves every holder for click feedback.
     */
    private val animation: Animations = Animations()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        return TrackViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.element_track_listview, parent, false), parent)
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        // The view model does all of the binding in its init block, and the adapter keeps no
        // reference to it.
        LoadTrackViewModel(holder, position)
    }

    override fun getItemCount(): Int {
        // Returns zero while no filtered list has been set, so the list stays empty until tracks
        // are loaded.
        return if (WexTracksLoader.getTracksFiltered() != null) WexTracksLoader.getTracksFiltered()!!.size else 0
    }

    override fun getFilter(): Filter {
        val filterable = this as WexFilterable<Track>
        // The filter always starts from the active playlist's full track list, not from the
        // current filtered list, so each query searches the whole playlist; the !! means an active
        // playlist must exist.
        return ItemsFilter(
            filterable, WexPlaylistLoader.getCurrentlyActivePlaylist()!!.getTracks(),
            arrayListOf<String>("artist", "title")
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun updateFilteredData(resultsToPost: ArrayList<Track>) {
        // The old list object is emptied before the new results are stored, so any other reference
        // to it also sees it empty.
        if (WexTracksLoader.getTracksFiltered() != null) WexTracksLoader.getTracksFiltered()!!
            .clear()
        WexTracksLoader.setTracksFiltered(resultsToPost)
        // A full refresh is used because the new results can differ from the old list in every
        // position.
        notifyDataSetChanged()
    }

    /**
     * Returns null for positions outside the filtered list, such as -1 when a holder is no longer
     * attached to the adapter.
     */
    private fun getTrack(position: Int): Track? {
        if (position >= 0 && position < WexTracksLoader.getTracksFiltered()!!.size)
            return WexTracksLoader.getTracksFiltered()!![position]
        return null
    }

    // view holder of element_track_listview xml
    inner class TrackViewHolder(itemView: View, parent: ViewGroup) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var trackElementRoot: LinearLayout
        lateinit var artistAlbumInfo: TextView
        lateinit var trackPosition: TextView
        lateinit var trackBitrate: TextView
        lateinit var text: TextView
        lateinit var duration: TextView
        lateinit var trackPlayedCount: TextView
        lateinit var trackQue: TextView
        private lateinit var queTrackParent: AppCompatImageView

        init {
            trackElementRoot = itemView.findViewById(R.id.track_element_root)
            val layoutParams = trackElementRoot.layoutParams

            // When element sizes are already known, the height is applied at once; otherwise it
            // waits until the parent has been measured.
            if (!ElementSizeManager.isThereListViewElementsSizeCalculated()) {
                // size the element once the parent has been measured
                parent.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The global layout callback runs on every layout pass. It acts only once
                        // the parent has a nonzero size, then removes itself so the height is set
                        // a single time.
                        if (parent.getMeasuredHeight() > 0 && parent.getMeasuredWidth() > 0) {
                            parent.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                            // The row height comes from ElementSizeManager, based on the parent's
                            // measured height.
                            layoutParams.height =
                                ElementSizeManager.getListViewElementsPerScrollSize(
                                    parent.height,
                                    parent
                                )
                            trackElementRoot.layoutParams = layoutParams
                        }
                    }
                })
            } else {
                layoutParams.height =
                    ElementSizeManager.getListViewElementsPerScrollSize(
                        parent.height,
                        parent
                    )
                trackElementRoot.layoutParams = layoutParams
            }

            artistAlbumInfo = itemView.findViewById(R.id.artist_album_info)
            trackPosition = itemView.findViewById(R.id.track_position)
            trackBitrate = itemView.findViewById(R.id.track_bitrate)
            text = itemView.findViewById(R.id.track_name)
            duration = itemView.findViewById(R.id.track_duration)
            trackPlayedCount = itemView.findViewById(R.id.track_played_count)
            trackQue = itemView.findViewById(R.id.queTrackView)
            queTrackParent = itemView.findViewById(R.id.queTrackParent)

            // set on click listener to each track in listview to play the clicked track
            trackElementRoot.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, trackElementRoot)
                // The position is read when the click happens, so a recycled row acts on the track
                // it currently shows.
                val track = getTrack(absoluteAdapterPosition) // get data from the clicked track
                if (track != null) {
                    val extras = Bundle()
                    // The track is passed under the key "track" as the extras of the ACTION_PLAY
                    // custom action.
                    extras.putSerializable("track", track)

                    // send an action to the player to play the selected song
                    WexMediaBrowser.getMediaController()?.transportControls?.sendCustomAction(
                        MediaSessionCallback.ACTION_PLAY,
                        extras
                    )
                }
            }

            // set on click listener to add a track to que
            queTrackParent.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, queTrackParent)
                // The position is looked up at click time here as well; a null result means the
                // tap does nothing.
                val track = getTrack(absoluteAdapterPosition) // get data from the clicked track
                if (track != null) {
                    // add to que
                    TrackQueueState.addTrackToQueue(track)
                    // update text of que
                    trackQue.text = TrackQueueState.getTracksQueueSize()
                        .toString()
                }
            }

        }
    }

    inner class LoadTrackViewModel(
        val holder: TrackViewHolder,
        private val viewPosition: Int
    ) : ViewModel() {
        private var track: Track? = null
        private var playCounts: String? = ""
        /**
         * The duration shows the "not available" string until a duration is read.
         */
        private var trackDuration: String? = context.getString(R.string.not_available)

        init {
            viewModelScope.launch {
                // only bind if the position is still within the filtered tracks
                if (viewPosition < WexTracksLoader.getTracksFiltered()!!.size) {
                    // The track is fetched again from the loader by its media store id, not taken
                    // straight from the filtered list.
                    track =
                        WexTracksLoader.getTrackByMediaStoreId(WexTracksLoader.getTracksFiltered()!![viewPosition].id)
                    if (track != null) {
                        // The row is filled only when the track has a duration; otherwise the
                        // holder keeps whatever it showed before.
                        if (track!!.getDuration() != null) {
                            trackDuration =
                                Formatter.turnSecondsIntoMinSec(track!!.getDuration()!! / 1000.toFloat())
                            playCounts = PlayedTracksDataBase.getPlayedTimesOfTrack(
                                context,
                                track!!.getId().toInt()
                            )
                            holder.artistAlbumInfo.text =
                                "${track!!.getArtist()} - ${track!!.getAlbum()}"
                            // Shows the position counting from one, so index 0 appears as 1.
                            holder.trackPosition.text = (viewPosition + 1).toString()
                            // A bitrate of 0 is shown as the "not available" string; any other
                            // value is shown as a number. Both are followed by the bitrate unit
                            // string.
                            holder.trackBitrate.text = "${
                                if (track!!.getBitrate() == 0L)
                                    context.getString(R.string.not_available)
                                else track!!.getBitrate()
                            } ${context.getString(R.string.onlineRadioBitrate)}"
                            holder.text.text = track!!.getTitle()
                            holder.duration.text =
                                context.getString(R.string.duration) + " " + trackDuration
                            holder.trackQue.text = context.getString(R.string.que_track)
                            holder.trackPlayedCount.text =
                                context.getString(R.string.playcounts) + " " + playCounts

                            // This replaces the que_track label set just above with the track's
                            // queue index, or an empty string when getTrackIndexInQueue returns
                            // null.
                            holder.trackQue.text =
                                (TrackQueueState.getTrackIndexInQueue(track!!.getId()) ?: "").toString()
                        }
                    }
                }
            }
        }
    }
}
