/*
 * Shows a list of online radio stations in a RecyclerView, with a separate filtered list that
 * drives row count and the position-to-station lookup. Each bind creates a small ViewModel whose
 * coroutine fills the row's texts, star icon and image. Tapping a row builds a Track from the
 * station and sends a play custom action through the media controller. Tapping the star flips the
 * station's favorite flag in three lists, matched by name, and then saves the full list with
 * OnlineRadioCacheDataBase. Filtering runs over the full list, and updateFilteredData swaps in the
 * results.
 */
package com.zennerel.views.listview_adapters.online_radio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.formaters.Formatter
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.online_radio_manager.OnlineRadioManager
import com.zennerel.core.online_radio_manager.models.RadioStation
import com.zennerel.core.searching_filter.ItemsFilter
import com.zennerel.core.searching_filter.WexFilterable
import com.zennerel.model.Track

import kotlinx.coroutines.launch

/**
 * radioListToRender is the full, unfiltered list; it is the source for getFilter and the list
 * written to the cache. Row positions always index onlineRadiosFiltered instead.
 */
class OnlineRadioViewAdapter(
    val context: Context,
    private val radioListToRender: ArrayList<RadioStation>
) :
    RecyclerView.Adapter<OnlineRadioViewAdapter.OnlineRadioViewHolder>(), WexFilterable<RadioStation> {
    private val _TAG = "OnlineRadioAdapter"
    private val animation = Animations()
    var onlineRadiosFiltered: ArrayList<RadioStation> = ArrayList()
    private var onlineRadioCacheDataBase = OnlineRadioCacheDataBase()

    init {
        // Copies the list so the two lists are different objects; updateFilteredData clears the
        // filtered list, and without this copy that would also empty radioListToRender. The
        // RadioStation objects themselves are shared by both lists.
        onlineRadiosFiltered = radioListToRender.toMutableList() as ArrayList<RadioStation>

    }

    inner class OnlineRadioViewHolder(itemView: View, parent: ViewGroup) :
        RecyclerView.ViewHolder(itemView) {
        private lateinit var onlineRadioElementRoot: LinearLayout
        lateinit var radioStationTags: TextView
        lateinit var radioStationName: TextView
        lateinit var radioStationNameVotes: TextView
        lateinit var radioStationNameBitrate: TextView
        lateinit var radioStationNameCountrycode: TextView
        lateinit var radioStationPosition: TextView
        lateinit var radioStationFavorite: AppCompatImageView
        lateinit var radioStationImage: ImageView

        init {
            onlineRadioElementRoot = itemView.findViewById(R.id.online_radio_element_root)
            val lp = onlineRadioElementRoot.layoutParams
            // Each row's height comes from the parent's current height through ElementSizeManager,
            // so row size follows the height of the list container.
            lp.height = ElementSizeManager.getListViewElementsPerScrollSizeWithTabHeader(parent.height, parent)
            onlineRadioElementRoot.layoutParams = lp
            radioStationTags = itemView.findViewById(R.id.radio_station_tags)
            radioStationName = itemView.findViewById(R.id.radio_station_name)
            radioStationNameVotes = itemView.findViewById(R.id.radio_station_votes)
            radioStationNameBitrate = itemView.findViewById(R.id.radio_station_bitrate)
            radioStationNameCountrycode = itemView.findViewById(R.id.radio_station_countycode)
            radioStationPosition = itemView.findViewById(R.id.radio_station_position)
            radioStationFavorite = itemView.findViewById(R.id.online_radio_favorite)
            radioStationImage = itemView.findViewById(R.id.radio_station_image)

            onlineRadioElementRoot.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, onlineRadioElementRoot)
                // The position is read at click time; if the holder has no adapter position (-1),
                // getRadioStation returns null and the tap does nothing.
                val onlineRadio = getRadioStation(absoluteAdapterPosition)
                if (onlineRadio != null) {
                    // Station fields are mapped onto Track fields: tags go into artist, country
                    // into width and favicon into cover, while id, trackNumber and duration are 0.
                    val track = Track(
                        _id = 0,
                        title = onlineRadio.name,
                        album = "",
                        trackNumber = 0,
                        genre = "N/A",
                        height = "N/A",
                        url = onlineRadio.url,
                        artist = onlineRadio.tags,
                        width = onlineRadio.country,
                        duration_ms = 0,
                        cover = onlineRadio.favicon
                    )
                    val bundle = Bundle()
                    // The Track is put in the bundle under the key "track", and the play action is
                    // sent with that bundle.
                    bundle.putSerializable("track", track)
                    // If no media controller is available, the safe calls make the tap a silent
                    // no-op.
                    WexMediaBrowser.getMediaController()?.transportControls?.sendCustomAction(
                        MediaSessionCallback.ACTION_PLAY,
                        bundle
                    )
                }
            }
            radioStationFavorite.setOnClickListener {
                animation.alphaAnimation(0, 1, 400, radioStationFavorite)
                val onlineRadio = getRadioStation(absoluteAdapterPosition)
                if (onlineRadio != null) {
                    // The current flag decides the direction, so each tap toggles it. The icon is
                    // changed right away, before the lists are updated and the row is rebound.
                    if (!onlineRadio.isInFavorites) {
                        radioStationFavorite.setImageResource(R.drawable.baseline_star_white_24dp)
                        updateOnlineRadioFavorites(onlineRadio, true, absoluteAdapterPosition)
                    } else {
                        radioStationFavorite.setImageResource(R.drawable.baseline_star_border_white_24dp)
                        updateOnlineRadioFavorites(onlineRadio, false, absoluteAdapterPosition)
                    }
                    // Saves the full list rather than the filtered one, so a filter is never
                    // applied to what gets persisted.
                    onlineRadioCacheDataBase.setOnlineRadios(context, radioListToRender)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every adapter instance. While it is true, binding leaves the row image
         * untouched, so a recycled row keeps its previous picture.
         */
        var isScrolling: Boolean = false
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnlineRadioViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.element_online_radio_listview, parent, false)
        return OnlineRadioViewHolder(view, parent)
    }


    override fun onBindViewHolder(holder: OnlineRadioViewHolder, position: Int) {
        // A new LoadOnlineRadioViewModel is created on every bind, and its init block does all of
        // the row filling.
        LoadOnlineRadioViewModel(holder, position)
    }

    inner class LoadOnlineRadioViewModel(
        val holder: OnlineRadioViewHolder,
        val viewPosition: Int
    ) :
        ViewModel() {
        var radioStation: RadioStation? = null

        init {
            viewModelScope.launch {
                // Skips binding when the position is past the end of the filtered list, for
                // example after a filter result has shrunk it.
                if (viewPosition < onlineRadiosFiltered.size) {
                    radioStation = getRadioStation(viewPosition)
                    if (radioStation != null) {
                        holder.radioStationName.text = radioStation!!.name
                        holder.radioStationTags.text =
                            Formatter.formatRadioStationTags(context, radioStation!!.tags)
                        holder.radioStationNameVotes.text = getVotes(radioStation!!)
                        holder.radioStationNameBitrate.text = getBitrate(radioStation!!)
                        holder.radioStationNameCountrycode.text = radioStation!!.country
                        // Shows a 1-based rank within the filtered list: position 0 is shown as
                        // "1".
                        holder.radioStationPosition.text = (viewPosition + 1).toString()
                        if (radioStation!!.isInFavorites) {
                            holder.radioStationFavorite.setImageResource(R.drawable.baseline_star_white_24dp)
                        } else {
                            holder.radioStationFavorite.setImageResource(R.drawable.baseline_star_border_white_24dp)
                        }
                        if (!isScrolling) {
                            if (radioStation!!.favicon.isNotEmpty()) {
                                ImageManager.imageLoader(
                                    context,
                                    radioStation!!.favicon,
                                    holder.radioStationImage,
                                    R.drawable.twotone_radio_white_24dp
                                )
                            } else {
                                holder.radioStationImage.setImageResource(R.drawable.twotone_radio_white_24dp)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds the text as the votes label, a space and then the count; for example, 120 votes
         * give "<onlineRadioVotes> 120", and null gives the label followed by the not-available
         * string.
         */
        fun getVotes(radioStation: RadioStation): String {
            if (radioStation.votes == null) {
                return context.getString(R.string.onlineRadioVotes) + " " + context.getString(R.string.not_available)
            } else {
                return context.getString(R.string.onlineRadioVotes) + " " + radioStation.votes
            }
        }

        fun getBitrate(radioStation: RadioStation): String {
            // Treats both null and 0 as unknown. For example, 128 gives "128
            // <onlineRadioBitrate>", and an unknown bitrate puts the not-available string before
            // the unit label.
            val bitrate = if (radioStation.bitrate == null || radioStation.bitrate == 0) {
                context.getString(R.string.not_available)
            } else {
                radioStation.bitrate
            }
            return "${bitrate.toString()} ${context.getString(R.string.onlineRadioBitrate)}"
        }
    }

    override fun getItemCount(): Int {
        return onlineRadiosFiltered.size
    }

    override fun getFilter(): Filter {
        // Filters the full list on the name, tags and country fields, and passes the adapter in so
        // the results can come back to it.
        return ItemsFilter(this, radioListToRender, arrayListOf("name", "tags", "country"))
    }

    override fun updateFilteredData(resultsToPost: ArrayList<RadioStation>) {
        // The old filtered list is cleared and then replaced by the result list itself, not a
        // copy.
        onlineRadiosFiltered.clear()
        onlineRadiosFiltered = resultsToPost
        // A full refresh is used because the filter can change any number of rows.
        notifyDataSetChanged()
    }

    /**
     * Sets the flag on every station with the same name in the manager's list, the full list and
     * the filtered list. Any copy of the station, whichever list it sits in, then reports the same
     * state.
     */
    private fun updateOnlineRadioFavorites(onlineRadio: RadioStation, updateTo: Boolean, absoluteAdapterPosition: Int) {
            for (radios in OnlineRadioManager.onlineRadios) {
                if (radios.name == onlineRadio.name) {
                    radios.isInFavorites = updateTo
                }
            }
            for (radios in radioListToRender) {
                if (radios.name == onlineRadio.name) {
                    radios.isInFavorites = updateTo
                }
            }
            for(radios in onlineRadiosFiltered){
                if(radios.name == onlineRadio.name){
                    radios.isInFavorites = updateTo
                }
            }
        // Rebinds only the tapped row, which redraws its star from the updated flag.
        notifyItemChanged(absoluteAdapterPosition)
    }


    /**
     * Retrieves the [RadioStation] at the given [position].
     *
     * @param position The position of the radio station to retrieve.
     * @return The [RadioStation] at the given position, or null if the position is
     * out of bounds.
     */
    fun getRadioStation(position: Int): RadioStation? {
        // A bounds check against the filtered list, so out-of-range positions such as -1 return
        // null instead of throwing.
        if (position >= 0 && position < onlineRadiosFiltered.size) {
            return onlineRadiosFiltered[position]
        }
        return null
    }

}
