/*
 * Shows every track as a row in a RecyclerView where the user can add tracks to the SolvoLix
 * selection or remove them, and selected rows are tinted. The adapter keeps its own list, which
 * starts as a copy from TracksListGenerator. Each row's details are fetched again from
 * TracksListGenerator by id. Each bind creates a TrackBinder that fills the holder's views from a
 * coroutine. Filtering runs over a fresh full copy, and publishResults swaps the shown list. The
 * fast scroller popup takes the first letter of a row's title from onChange.
 */
package playlist.builder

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
import com.zennerel.common.animation.Animations
import com.zennerel.model.Track
import com.zennerel.music_player.R
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import app.format.TrackFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import app.tracks.TracksListGenerator
import app.solvolix.SolvoLix
import app.search.Filterable
import app.search.ItemsFilter
import com.zennerel.common.misc.ElementSizeManager

class SolvoLixAdapter(private val context: Context) : RecyclerView.Adapter<SolvoLixAdapter.TrackViewHolder>(), Filterable<Track>, RecyclerViewFastScroller.OnPopupTextUpdate {
    private val TAG = "SolvoLixAdapter"
    /**
     * Set in init and then treated as non-null by the !! uses below; publishResults later replaces
     * it with a filtered list.
     */
    private var tracks: ArrayList<Track>? = null

    init {
        tracks = TracksListGenerator.getTracksCopy()
    }


    /**
     * Returns null for a position outside 0 until size, so a size of 5 and a position of 5, or
     * RecyclerView.NO_POSITION (-1), give null. Otherwise the track comes from
     * TracksListGenerator, matched by the id of the local entry, not from the local list itself.
     */
    private fun getTrack(position: Int): Track? {
        return if (position >= 0 && position < tracks!!.size) {
            TracksListGenerator.findTrackById(tracks!![position].id)
        } else null
    }

    fun getTracks() = tracks

    /**
     * A null layout is left untouched and an empty selection makes the row transparent. Otherwise
     * the loop matches selected tracks to this track by path. Every non-matching entry sets the
     * row transparent, and the first match sets the selected color and returns, so the colour left
     * when the loop ends depends only on whether any match was found.
     */
    private fun highlightSelected(selectedTrack: Track, layout: LinearLayout?) {
        if (layout != null) {
            //pokud existují označené songy (na kontrolu pro oznacení dalších songy)
            if (SolvoLix.selectedTracks!!.isNotEmpty()) {

                for (i in 0 until SolvoLix.selectedTracks!!.size) {

                    if (SolvoLix.selectedTracks!![i].path == selectedTrack.path) {

                        //zbarvuje označenou skladbu
                        layout.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.playlist_builder_selected_track_color
                            )
                        )

                        //ukončí probírání, aby se nenastavila průhlednost (0)
                        return
                    } else layout.setBackgroundColor(Color.TRANSPARENT) //0 = průhlednost
                }
            }
            else layout.setBackgroundColor(Color.TRANSPARENT)
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // on so the holder can size the row from it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.element_playlist_builder_listview, parent, false)
        return TrackViewHolder(view, parent)
    }



    override fun onBindViewHolder(
        holder: TrackViewHolder,
        position: Int
    ) {
        // The TrackBinder is not kept; building it is enough, because its init starts the
        // coroutine that fills the row.
        TrackBinder(holder, position)
    }



    /**
     * Extends ViewModel only to get a viewModelScope for the coroutine started in init; each bind
     * makes a new instance.
     */
    inner class TrackBinder(
        private val holder: TrackViewHolder,
        private val position: Int
    ) : ViewModel() {
        private var track: Track? = null
        /**
         * Shown as not available until a duration is known.
         */
        private var durationText = context.getString(R.string.not_available)

        init {
            viewModelScope.launch(/*creates coroutine (only) for scope of ViewModel*/) {
                // Checked against the current list size, which can change when filter results are
                // published.
                if (position < tracks!!.size) {
                    track = getTrack(position)
                    if(track != null) {
                        // With no duration, none of the row's views are updated for this track.
                        if (track!!.duration == null) return@launch
                        //nastavuje duration a další data songů
                        val dur = track!!.duration!!.toFloat() / 1000

                        // The duration is in milliseconds and becomes seconds, e.g. 215000 becomes
                        // 215.0 before formatting.
                        durationText = TrackFormatter.formatDuration(dur)
                        holder.getArtistAlbumView().text = track!!.artist.toString() + " - " + track!!.album
                        holder.getPositionView().text = (position + 1).toString()
                        // A bitrate of 0 shows the not-available string, so 320 gives "320 Kbps"
                        // and 0 gives "<not available> Kbps".
                        holder.getBitrateView().text = (
                            if (track!!.bitrate == 0L) context.getString(R.string.not_available) else track!!.bitrate
                        ).toString() + " Kbps"
                        holder.getNameView().text = track!!.title
                        holder.getDurationView().text = context.getString(R.string.duration) + " " + durationText

                        // The highlight checks the local list entry, while the text above comes
                        // from the track looked up by id.
                        if (tracks!!.isNotEmpty()) highlightSelected(
                            tracks!![position],
                            holder.getMarkedView()
                        )
                    }
                }
            }
        }
    }


    /** Holds the views of one track row. */
    inner class TrackViewHolder(itemView: View, parent: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private val root: LinearLayout
        private val artistAlbumView: TextView
        private val positionView: TextView
        private val bitrateView: TextView
        private val nameView: TextView
        private val durationView: TextView
        private val addButton: AppCompatImageView
        private val removeButton: AppCompatImageView
        /**
         * The layout that highlightSelected tints for selected tracks.
         */
        private val markedView: LinearLayout

        init {
            root = itemView.findViewById(R.id.playlist_builder_track_element_root)
            val layoutParams = root.layoutParams

            // Until the size is known, the height is set after the parent's layout. The listener
            // removes itself on the first pass where the parent has a nonzero size, so it runs its
            // resize once.
            if (!ElementSizeManager.isThereListViewElementsBigSizeCalculated()) {
                val viewTreeObserver = parent.viewTreeObserver
                //výška se počítá až po rozložení rodiče
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (parent.measuredHeight > 0 && parent.measuredWidth > 0) {
                            parent.viewTreeObserver.removeOnGlobalLayoutListener(this)   //odstraňuje globální vyrozumívání o vykreslení

                            layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSizeBiggerHeight(parent.height, parent)
                            root.layoutParams = layoutParams
                        }
                    }
                })
            }
            else {
                // The size is already known, so the parent's current height is used at once.
                layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSizeBiggerHeight(parent.height, parent)
                root.layoutParams = layoutParams
            }


            artistAlbumView = itemView.findViewById(R.id.artist_album_info)
            positionView = itemView.findViewById(R.id.track_position)
            bitrateView = itemView.findViewById(R.id.track_bitrate)
            nameView = itemView.findViewById(R.id.track_name)
            durationView = itemView.findViewById(R.id.track_duration)
            addButton = itemView.findViewById(R.id.addTrackView)
            removeButton = itemView.findViewById(R.id.removeTrackView)

            markedView = itemView.findViewById(R.id.playlist_builder_track_element_marked)


            //NASTAVENÍ ON_CLICK_LISTENERU........................................

            addButton.setOnClickListener(View.OnClickListener {
                val animator = Animations()
                // Fades the button from alpha 0 to 1 with a duration of 350, as feedback for the
                // tap.
                animator.alphaAnimation(0, 1, 350, addButton)

                // adapterPosition is read at click time, so it reflects the row's current place in
                // the list.
                val track = getTrack(adapterPosition)
                if (track != null) {
                    // The track is added before highlighting so the selection check finds it and
                    // the row is tinted; the counter is updated last.
                    SolvoLix.add(track)
                    highlightSelected(track, markedView)
                    SolvoLix.updateCounter(context)
                }
            })



            removeButton.setOnClickListener(View.OnClickListener {
                val animator = Animations()
                animator.alphaAnimation(0, 1, 350, removeButton)

                val track = getTrack(adapterPosition)
                if (track != null) {
                    // Removing first lets highlightSelected reset the row to transparent when the
                    // track is no longer selected.
                    SolvoLix.remove(track)
                    highlightSelected(track, markedView)

                    SolvoLix.updateCounter(context)
                }
            })
        }

        /**
         * Accessors that TrackBinder uses to fill the row's views.
         */
        fun getArtistAlbumView(): TextView = artistAlbumView

        fun getMarkedView(): LinearLayout = markedView

        fun getBitrateView(): TextView = bitrateView

        fun getDurationView(): TextView = durationView

        fun getNameView(): TextView = nameView

        fun getPositionView(): TextView = positionView
    }



    override fun getItemCount(): Int {
        // A null list shows no rows.
        return (tracks?.size ?: 0)
    }

    override fun publishResults(resultsToPost: ArrayList<Track>) {
        // The old list object is emptied before the new one takes its place, so any reference
        // taken earlier from getTracks becomes empty.
        if(tracks != null) tracks!!.clear()
        tracks = resultsToPost
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        // Each call builds a new filter over a fresh full copy, matching on the artist and title
        // fields, so filtering starts from all tracks and not from earlier results.
        return ItemsFilter(this, TracksListGenerator.getTracksCopy(), arrayListOf("artist", "title"))
    }

    /** First letter of the title shown in the fast scroller popup. */
    override fun onChange(position: Int): CharSequence {
        // Lowercased first letter of the title. A null or empty title shows " - ".
        val firstChar = (tracks!![position].title?.lowercase(Locale.getDefault())?.firstOrNull() ?: " - ")
        // Turns the Char or fallback String into a String, e.g. the title "Hello" shows "h".
        return "" + firstChar
    }

}
