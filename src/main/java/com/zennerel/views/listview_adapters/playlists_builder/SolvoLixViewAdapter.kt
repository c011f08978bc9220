/*
 * Shows tracks from WexTracksLoader as RecyclerView rows for building a playlist, each with add
 * and remove buttons. The adapter keeps one filtered list, and that list drives the row count, the
 * fast-scroll popup and row lookups. updateFilteredData receives filter results, swaps the list in
 * and redraws. Each bind starts a LoadSolvoLixTrackViewModel coroutine, which resolves the row's
 * track through getTrack and fills the holder. The click handlers change the playlist through
 * PlaylistsBuilderUI and then recolor the row with markTrackAsAddedToPlaylist.
 */
package com.zennerel.views.listview_adapters.playlists_builder

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.formaters.Formatter
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.searching_filter.ItemsFilter
import com.zennerel.core.searching_filter.WexFilterable
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track
import com.zennerel.ui_handles.playlists_builder.PlaylistsBuilderUI
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.launch

class SolvoLixViewAdapter(val context: Context) : RecyclerView.Adapter<SolvoLixViewAdapter.SolvoLixViewHolder>(),
    WexFilterable<Track>, RecyclerViewFastScroller.OnPopupTextUpdate {

    private val tag: String = "SolvoLixAdapter"
    private val animation: Animations = Animations()

    /**
     * getItemCount treats null as zero rows, but onChange, getTrack and the view model use !! and
     * throw if this is null.
     */
    var tracksSolvoLixFiltered: ArrayList<Track>? = null

    init {
        // A copy, so emptying the filtered list never empties the loader's tracks.
        tracksSolvoLixFiltered = WexTracksLoader.getAllTracks()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SolvoLixViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.element_playlist_builder_listview, parent, false)
        return SolvoLixViewHolder(view, parent)
    }

    override fun onBindViewHolder(
        holder: SolvoLixViewHolder, position: Int
    ) {
        LoadSolvoLixTrackViewModel(holder, position)
    }

    override fun getItemCount(): Int {
        return tracksSolvoLixFiltered?.size ?: 0
    }

    override fun getFilter(): Filter {
        // A new filter is built on each call; it searches WexTracksLoader.allTracks and matches on
        // the artist and title keys.
        return ItemsFilter(this, WexTracksLoader.allTracks, arrayListOf("artist", "title"))
    }

    override fun updateFilteredData(resultsToPost: ArrayList<Track>) {
        // The old list is emptied in place before the field points at resultsToPost, and
        // notifyDataSetChanged then rebinds every visible row.
        tracksSolvoLixFiltered?.clear()
        tracksSolvoLixFiltered = resultsToPost
        notifyDataSetChanged()
    }

    // First letter of the title shown in the fast scroller popup
    override fun onChange(position: Int): CharSequence {
        // A title of "Zebra" gives "z", and an empty or null title gives " - " because firstOrNull
        // yields null.
        val popupText: String = tracksSolvoLixFiltered!![position].title?.lowercase(Locale.getDefault())?.firstOrNull()?.toString() ?: " - "
        return "$popupText"
    }

    /**
     * Looks up the row's views once, sizes the row from the parent's height and wires the add and
     * remove buttons.
     */
    inner class SolvoLixViewHolder(itemView: View, parent : ViewGroup) :
        RecyclerView.ViewHolder(itemView) {
        var solvoLixTrackElementRoot: LinearLayout?
        var artistAlbumInfo: TextView?
        var trackPosition: TextView?
        var trackBitrate: TextView?
        var trackName: TextView?
        var trackDuration: TextView?
        private var addTrack:  AppCompatImageView?
        private var removeTrackFromPlaylist:  AppCompatImageView?


        init {
            solvoLixTrackElementRoot = itemView.findViewById<View>( R.id.playlist_builder_track_element_root ) as LinearLayout
            val layoutParams: ViewGroup.LayoutParams = solvoLixTrackElementRoot!!.layoutParams

            if ( !ElementSizeManager.isThereListViewElementsBigSizeCalculated() ) {
                // Row height depends on the parent's height, so wait until the parent is measured
                val parentView: View = parent
                parentView.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener can fire before the parent has a size, so it waits until
                        // both dimensions are positive, removes itself, and then applies the
                        // height, so it applies at most once per holder.
                        if (parentView.measuredHeight > 0 && parentView.measuredWidth > 0) {
                            parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            layoutParams.height =  ElementSizeManager.getListViewElementsPerScrollSizeBiggerHeight(
                                parent.height, parent
                            )
                            solvoLixTrackElementRoot!!.layoutParams = layoutParams
                        }
                    }
                })
            } else {
                // Once the size has been calculated, the height is applied right away from the
                // parent's current height.
                layoutParams.height =  ElementSizeManager.getListViewElementsPerScrollSizeBiggerHeight(
                    parent.height, parent
                )
                solvoLixTrackElementRoot!!.layoutParams = layoutParams
            }

            artistAlbumInfo = itemView.findViewById<View>(R.id.artist_album_info) as TextView
            trackPosition = itemView.findViewById<View>(R.id.track_position) as TextView
            trackBitrate = itemView.findViewById<View>(R.id.track_bitrate) as TextView
            trackName = itemView.findViewById<View>(R.id.track_name) as TextView
            trackDuration = itemView.findViewById<View>(R.id.track_duration) as TextView
            addTrack = itemView.findViewById<View>(R.id.addTrackView) as AppCompatImageView
            removeTrackFromPlaylist = itemView.findViewById<View>(R.id.removeTrackView) as AppCompatImageView

            addTrack!!.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, addTrack!!)
                // The position is read when the click happens, not when the row was bound, so it
                // follows the row's current slot. getTrack returns null for positions such as -1,
                // and then the click does nothing.
                val track: Track? = getTrack( absoluteAdapterPosition )
                track?.let {
                    PlaylistsBuilderUI.addTrackToPlaylist( it )
                    markTrackAsAddedToPlaylist( it, solvoLixTrackElementRoot  )
                }
            }
            removeTrackFromPlaylist!!.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, removeTrackFromPlaylist!!)
                val track: Track? = getTrack( absoluteAdapterPosition )
                track?.let {
                    PlaylistsBuilderUI.removeTrackFromPlaylist( it )
                    // After removal, the same check finds no matching path and clears the
                    // highlight.
                    markTrackAsAddedToPlaylist( it, solvoLixTrackElementRoot  )
                }
            }
        }


    }

    // Highlights the row when the track is already part of the playlist being built
    fun markTrackAsAddedToPlaylist(track: Track, linearLayout: LinearLayout?) {
        if (linearLayout != null) {
            if (PlaylistsBuilderUI.getCurrentPlaylistTracks()!!.isNotEmpty() ) {
                for ( playlistTrack in PlaylistsBuilderUI.getCurrentPlaylistTracks()!! ) {
                    if (playlistTrack.path == track.path) {
                        linearLayout.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.playlist_builder_selected_track_color
                            )
                        )
                        break
                    } else {
                        linearLayout.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

            } else {
                linearLayout.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * A new instance is made on every bind. Its work runs in viewModelScope, which dispatches on
     * the main thread, so touching the holder's views from it is allowed.
     */
    inner class LoadSolvoLixTrackViewModel(val holder: SolvoLixViewHolder, val viewPosition: Int)  : ViewModel() {

        private var track: Track?=null
        private var trackDuration:String = context.getString( R.string.not_available )

        init {
            viewModelScope.launch {
                // Skips positions past the current list's end, for example after a filter has
                // shortened it.
                if ( viewPosition < tracksSolvoLixFiltered!!.size ) {
                    track = getTrack( viewPosition )
                    track?.let {
                        // Rows are filled only when the track has a duration; otherwise the
                        // holder's views are left as they were.
                        track?.duration?.let {
                            // Duration is in milliseconds: 245000 becomes 245.0 seconds before
                            // formatting.
                            trackDuration = Formatter.turnSecondsIntoMinSec( track!!.duration!!.toFloat() / 1000)
                            holder.artistAlbumInfo!!.text = track?.artist + " - " + track?.album
                            // The number shown starts at one, so position 0 shows "1".
                            holder.trackPosition!!.text = (viewPosition + 1).toString()
                            // A bitrate of 0 is shown as the not-available string instead of a
                            // number.
                            holder.trackBitrate!!.text = "${if ( track!!.bitrate == 0L ) context.getString( R.string.not_available ) else track?.bitrate} ${context.getString(R.string.onlineRadioBitrate)}"
                            holder.trackName!!.text = track?.title
                            holder.trackDuration!!.text = context.getString( R.string.duration ) + " " + trackDuration
                            if (tracksSolvoLixFiltered!!.isNotEmpty()) markTrackAsAddedToPlaylist(tracksSolvoLixFiltered!![viewPosition], holder.solvoLixTrackElementRoot)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the loader's track found by media store id, not the filtered list's object.
     * Positions outside 0 until size give null.
     */
    fun getTrack(position: Int): Track? {
        var track: Track? = null
        if ( position >= 0 && position < tracksSolvoLixFiltered!!.size ) {
            track = WexTracksLoader.getTrackByMediaStoreId(tracksSolvoLixFiltered!![position].id)
        }

        return track
    }

}
