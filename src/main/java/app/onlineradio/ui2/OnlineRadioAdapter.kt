/*
 * Displays radio stations in a RecyclerView grid, lets the search layer narrow them, and starts
 * playback of a tapped station. The adapter keeps the full list passed in and a separate
 * filteredList that drives the item count and every position lookup. Each bind creates a
 * StationBinder whose coroutine fills the holder's views and loads the favicon artwork. A click
 * turns the station into a Track and sends it to the media session as a custom play action.
 */
package app.onlineradio.ui2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.common.animation.Animations
import app.image.ImageManager
import app.mediabrowser.MediaBrowserManager
import app.search.Filterable
import app.search.ItemsFilter
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.model.Track
import com.zennerel.music_player.R
import kotlinx.coroutines.launch

class OnlineRadioAdapter(private val context: Context,
                         private val radioListToRender: ArrayList<RadioStationV2>
) : RecyclerView.Adapter<OnlineRadioAdapter.StationViewHolder>(), Filterable<RadioStationV2> {
    private val logTag = "OnlineRadioAdapter"
    var filteredList: ArrayList<RadioStationV2> = ArrayList()
        private set

    init {
        // Copying keeps filtering from changing radioListToRender; the cast holds because Kotlin's
        // toMutableList builds an ArrayList.
        filteredList = radioListToRender.toMutableList() as ArrayList<RadioStationV2>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder {
        val view = (LayoutInflater.from(parent.context)
                .inflate(R.layout.element_online_radio_suggested_gridview, parent, false))
        return StationViewHolder(view, parent)
    }

    /**
     * Shows the stations that passed the filter
     */
    override fun publishResults(resultsToPost: ArrayList<RadioStationV2>) {
        // The old list object is emptied and then dropped, and the caller's list becomes the
        // adapter's own, so later changes to it show up here.
        this.filteredList.clear()
        this.filteredList = resultsToPost
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        // A new StationBinder is made on every bind and is not kept; all of its work runs from its
        // init block.
        StationBinder(holder, position)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    // Stations are matched by name, tags and country
    override fun getFilter(): Filter {
        // Each filter run gets the unfiltered list, so narrowing a query searches all stations
        // again rather than the last result.
        return ItemsFilter(this, radioListToRender, listOf("name", "tags", "country"))
    }

    /**
     * Any out-of-range position gives null, including RecyclerView's NO_POSITION of -1, so callers
     * only need a null check.
     */
    private fun findStation(position: Int): RadioStationV2? {
        var station: RadioStationV2? = null
        if (position >= 0 && position < filteredList.size) {
            station = filteredList[position]
        }
        return station
    }

    /**
     * Fills the holder with the station at the given position
     */
    inner class StationBinder(private val holder: StationViewHolder, private val position: Int) : ViewModel() {
        /**
         * Set from filteredList when the coroutine starts; the artwork callbacks compare against
         * it to detect a rebound holder.
         */
        private var station: RadioStationV2? = null
        init {
            // viewModelScope runs on the main dispatcher, so the views below are touched on the UI
            // thread.
            viewModelScope.launch {
                // check if item position is within boundary
                if (position < filteredList.size) {
                    station = findStation(position)
                    if (station == null) { return@launch }
                    holder.name.text = station!!.name
                    holder.tags.text = station!!.tags
                    var country = station!!.country
                    // An empty country shows the "not available" string instead of a blank label.
                    country = if (country.isNotEmpty()) { country } else { context.getString(R.string.not_available) }
                    holder.country.text = country
                    // skipArtwork lives in the companion, so one flag covers every adapter
                    // instance.
                    if (shouldSkipArtwork().not()) {
                        val pictureUrl = station?.favicon
                        // A null or blank favicon goes straight to the placeholder icon without
                        // any load.
                        if (pictureUrl != null && pictureUrl.isBlank().not()) {
                            ImageManager.loadAlbumArtLarge(context, station!!.favicon, callback = { artworkBitmap ->
                                // A holder rebound to another station before the load ended keeps
                                // that station's artwork.
                                if (findStation(holder.adapterPosition) != station) return@loadAlbumArtLarge
                                // small artwork is scaled to 256, very large artwork down to 512
                                val bitmap = if (artworkBitmap.height > 256 && artworkBitmap.width > 256) {
                                    // Both sides must exceed 256 to avoid upscaling: 800x600 is
                                    // kept, 2000x900 becomes 512x512, and 300x200 becomes 256x256
                                    // because its height is not above 256.
                                    if (artworkBitmap.height < 1024 && artworkBitmap.width < 1024) {
                                        artworkBitmap
                                    } else {
                                        ImageManager.resizeBitmap(512, 512, artworkBitmap)
                                    }
                                } else {
                                    ImageManager.resizeBitmap(256, 256, artworkBitmap)
                                }
                                holder.image.setImageBitmap(bitmap)
                                Animations().alphaAnimation(0, 1, 350L, holder.image)
                            }, callbackFailed = {
                                if (findStation(holder.adapterPosition) != station) return@loadAlbumArtLarge
                                holder.image.setImageResource(R.drawable.twotone_radio_white_24dp)
                            })
                        } else {
                            // Setting the placeholder here also clears artwork left on a recycled
                            // holder.
                            holder.image.setImageResource(R.drawable.twotone_radio_white_24dp)
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder that is used to recycle children when they are off
     * the visibility line
     */
    inner class StationViewHolder(itemView: View, parent: ViewGroup) :
            RecyclerView.ViewHolder(itemView) {
        private val rootLayout: LinearLayout = itemView.findViewById(R.id.online_radio_element_suggested_gridview_root)
        private val tagsView: TextView
        private val nameView: TextView
        private val countryView: TextView
        private val imageView: ImageView
        init {
            val layoutParams = rootLayout.layoutParams
            // The row height comes from the parent's height when the holder is created, so it is
            // fixed for that holder's lifetime.
            layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSizeWithTabHeader(parent.height, parent)
            rootLayout.layoutParams = layoutParams
            tagsView = itemView.findViewById(R.id.radio_station_tags)
            nameView = itemView.findViewById(R.id.radio_station_name)
            countryView = itemView.findViewById(R.id.radio_station_countycode)
            imageView = itemView.findViewById(R.id.radio_station_image)

            // add on Click for item view
            rootLayout.setOnClickListener { view ->
                Animations().alphaAnimation(0, 1, 350L, rootLayout)
                // The position is read at click time, so a holder that was removed or is pending a
                // layout yields null and the tap is ignored.
                val radioStation = findStation(this.adapterPosition)
                if (radioStation != null) {
                    // The bitrate stays 0 when it is null or when converting it throws, because
                    // the catch swallows the error.
                    var bitrate = 0L
                    try {
                        if (radioStation.bitrate != null) {
                            bitrate = radioStation.bitrate!!.toLong()
                        }
                    } catch (e: Exception) {}
                    // Track takes its values by position; the station's url, tags, country,
                    // bitrate and favicon fill the later slots in that order.
                    val track = Track(
                            0L,
                            null,
                            radioStation.name,
                            "",
                            0,
                            "N/A",
                            "N/A",
                            radioStation.url,
                            radioStation.tags,
                            radioStation.country,
                            bitrate,
                            radioStation.favicon
                    )
                    // The track is passed under the "track" key as a Serializable, so Track must
                    // stay serializable.
                    val bundle = Bundle()
                    bundle.putSerializable("track", track)
                    // With no connected controller the call chain yields null and the tap does
                    // nothing.
                    val mediaController = MediaBrowserManager.getController()
                    mediaController?.transportControls?.sendCustomAction(MediaSessionController.getPlayAction(), bundle)
                }
            }
        }

        /**
         * These read-only accessors let StationBinder fill the views while the fields stay
         * private.
         */
        val image: ImageView
            get() = imageView

        val name: TextView
            get() = nameView

        val country: TextView
            get() = countryView

        val tags: TextView
            get() = tagsView
    }

    companion object {
        /**
         * Starts false and is read only through shouldSkipArtwork.
         */
        private var skipArtwork = false

        fun shouldSkipArtwork(): Boolean = skipArtwork
    }
}
