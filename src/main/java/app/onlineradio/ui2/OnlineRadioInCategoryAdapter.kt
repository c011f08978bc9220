/*
 * Shows radio stations in a RecyclerView grid and reacts to taps on them. onCreateViewHolder
 * builds a RadioStationViewHolder, and each bind creates a RadioStationBinder that fills the row
 * from filteredList. A row tap packs the station into a Track and sends it to the media session as
 * a custom play action. A star tap flips the favorite flag on every copy with the same URL,
 * re-sorts and saves the shared cache, and refreshes TV recommendations. Filtering replaces
 * filteredList, so every lookup by position goes through the current filtered list.
 */
package app.onlineradio.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import app.format.TrackFormatter
import app.image.ImageManager
import app.mediabrowser.MediaBrowserManager
import app.onlineradio.ui.CategoryRadiosView
import app.search.Filterable
import app.search.ItemsFilter
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations

import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.core.tv_recomendations.ChannelRecommendationManager
import com.zennerel.model.Track
import com.zennerel.music_player.R

import kotlinx.coroutines.launch

import radio.manager.OnlineRadioManager

class OnlineRadioInCategoryAdapter(
    private val context: Context,
    private val radioList: ArrayList<RadioStationV2>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable<RadioStationV2> {
    private val logTag = "OnlineRadioInCategoryViewAdapter"
    /**
     * Starts as a separate list holding the same station objects as radioList, so a filter can
     * shrink it without touching the source list.
     */
    private var filteredList: ArrayList<RadioStationV2> = radioList.toMutableList() as ArrayList<RadioStationV2>
    /**
     * Used only to persist OnlineRadioManager.cachedRadios after a favorite is toggled.
     */
    private val cacheDatabase =
        OnlineRadioCacheDataBase()

    companion object {
        // While isFavoritesChanged reports true, binding leaves the image view untouched and skips
        // artwork loading.
        private var favoritesChanged = false

        val isFavoritesChanged: Boolean
            get() = favoritesChanged
    }

    /**
     * Returns null for any position outside filteredList, including the -1 that adapterPosition
     * gives for a holder no longer bound, so click and image callbacks can ignore stale rows.
     */
    private fun getStation(position: Int): RadioStationV2? =
        if (position >= 0 && position < filteredList.size) {
            filteredList[position]
        } else {
            null
        }

    inner class RadioStationViewHolder(
        itemView: View,
        parent: ViewGroup,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row height is fixed once per holder from the parent's height, so all rows share the
         * size that ElementSizeManager derives for one scroll.
         */
        private val rootLayout: LinearLayout =
            itemView.findViewById(R.id.online_radio_element_in_category_gridview_root)
        val mainLayout: LinearLayout = itemView.findViewById(R.id.onlineRadioElementMainLayout)
        val tagsView: TextView = itemView.findViewById(R.id.radio_station_tags)
        val nameView: TextView = itemView.findViewById(R.id.radio_station_name)
        val votesView: TextView = itemView.findViewById(R.id.radio_station_votes)
        val bitrateView: TextView =
            itemView.findViewById(R.id.radio_station_bitrate)
        val countryView: TextView =
            itemView.findViewById(R.id.radio_station_countycode)
        val favoriteButton: AppCompatImageView =
            itemView.findViewById(R.id.online_radio_favorite)
        val imageView: ImageView = itemView.findViewById(R.id.radio_station_image)

        init {
            val layoutParams = rootLayout.layoutParams
            layoutParams.height =
                ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
            rootLayout.layoutParams = layoutParams

            // Listeners are set once per holder and read adapterPosition at click time, so a
            // recycled holder acts on the station it shows now.
            rootLayout.setOnClickListener { onItemClick(this, this@OnlineRadioInCategoryAdapter, it) }
            favoriteButton.setOnClickListener { onFavoriteClick(this, this@OnlineRadioInCategoryAdapter, it) }
        }

        private fun onItemClick(
            holder: RadioStationViewHolder,
            adapter: OnlineRadioInCategoryAdapter,
            view: View,
        ) {
            Animations().alphaAnimation(0, 1, 350, holder.rootLayout)

            // A null station means the holder was unbound or the list shrank, and the tap then
            // does nothing.
            val station = adapter.getStation(holder.adapterPosition)
            station?.let {
                var bitrate = 0L
                try {
                    // A missing or unconvertible bitrate falls back to 0 instead of aborting
                    // playback.
                    bitrate = it.bitrate?.toLong() ?: 0L
                } catch (_: Exception) {
                    // No-op
                }

                val trackToPlay =
                    Track(
                        0L,
                        null,
                        it.name,
                        "",
                        0,
                        "N/A",
                        "N/A",
                        it.url,
                        it.tags,
                        it.country,
                        bitrate,
                        it.favicon,
                    )

                // The Track travels as a Serializable under the "track" key. If no media
                // controller is available, the safe calls drop the request silently.
                val playOnlineRadioBundle = Bundle()
                playOnlineRadioBundle.putSerializable("track", trackToPlay)
                val controllerCompat = MediaBrowserManager.getController()
                controllerCompat?.transportControls?.sendCustomAction(
                    MediaSessionController.getPlayAction(),
                    playOnlineRadioBundle,
                )
            }
        }

        private fun onFavoriteClick(
            holder: RadioStationViewHolder,
            adapter: OnlineRadioInCategoryAdapter,
            view: View,
        ) {
            Animations().alphaAnimation(0, 1, 350, holder.favoriteButton)

            val station = adapter.getStation(holder.adapterPosition)
            station?.let {
                val isFavorite: Boolean
                // The icon is switched at once for feedback. The rebind that follows from
                // notifyItemChanged then sets the same icon from the updated flag.
                if (!it.isInFavorites) {
                    holder.favoriteButton.setImageResource(R.drawable.baseline_star_white_24dp)
                    isFavorite = true
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.baseline_star_border_white_24dp)
                    isFavorite = false
                }
                adapter.applyFavoriteChange(it, isFavorite, holder.adapterPosition)
                // The whole cached list is saved, not just this station, so the stored order
                // matches the favorites-first sort just applied.
                adapter.cacheDatabase.saveOnlineRadios(
                    adapter.context,
                    OnlineRadioManager.cachedRadios,
                )

                // TV recommendations are rebuilt only on TV devices that already have a channel
                // id; otherwise the change stays local.
                if (Commons.isTv(adapter.context)) {
                    if (ChannelRecommendationManager.channelId != null) { // Check if the channel id is not null
                        val programs = ChannelRecommendationManager.buildRecommendations(adapter.context)
                        ChannelRecommendationManager.insertOrUpdatePrograms(
                            adapter.context,
                            ChannelRecommendationManager.channelId!!,
                            programs,
                        )
                    }
                }
            }
        }
    }

    /**
     * Stations are matched by URL, so every entry sharing that URL changes, in the shared cache
     * and in both adapter lists.
     */
    private fun applyFavoriteChange(
        station: RadioStationV2,
        isFavorite: Boolean,
        position: Int,
    ) {
        for (radio in OnlineRadioManager.cachedRadios) {
            if (radio.url == station.url) {
                radio.isInFavorites = isFavorite
            }
        }

        val cachedRadios =
            OnlineRadioManager.cachedRadios
        // Favorites are moved to the front of the cache. For example, [A no, B fav, C no] becomes
        // [B, A, C], and the non-favorites keep their relative order because sortWith is stable.
        if (cachedRadios.size > 1) {
            cachedRadios.sortWith(FavoriteComparator())
        }

        for (radio in radioList) {
            if (radio.url == station.url) {
                radio.isInFavorites = isFavorite
            }
        }

        for (radio in filteredList) {
            if (radio.url == station.url) {
                radio.isInFavorites = isFavorite
            }
        }

        // Only the tapped row is redrawn. The sort reorders cachedRadios, not filteredList, so
        // positions here stay valid.
        notifyItemChanged(position)
    }

    fun getFilteredList() = filteredList

    /**
     * The binder does its work in its init block, so creating it is the whole bind and the
     * instance is not kept.
     */
    fun bindViewHolder(
        holder: RadioStationViewHolder,
        position: Int,
    ) {
        RadioStationBinder(holder, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RadioStationViewHolder {
        val view =
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.element_online_radio_in_category_gridview, parent, false)
        return RadioStationViewHolder(view, parent)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        bindViewHolder(holder as RadioStationViewHolder, position)
    }

    override fun getItemCount(): Int = filteredList.size

    /**
     * The old list object is emptied and then replaced by the results list itself, and every row
     * is rebound from it.
     */
    override fun publishResults(filteringResults: ArrayList<RadioStationV2>) {
        filteredList.clear()
        filteredList = filteringResults
        notifyDataSetChanged()
    }

    inner class RadioStationBinder(
        private val holder: RadioStationViewHolder,
        private val position: Int,
    ) : ViewModel() {
        private var station: RadioStationV2? = null

        init {
            // viewModelScope runs on the main dispatcher, so the view writes below happen on the
            // UI thread.
            viewModelScope.launch {
                if (position < filteredList.size) {
                    station = getStation(position)
                    station?.let {
                        holder.nameView.text = it.name
                        holder.tagsView.text = it.tags
                        holder.votesView.text = formatVotes(it)
                        holder.bitrateView.text = formatBitrate(it)

                        // An empty country shows the not-available string instead of a blank
                        // label.
                        val country = it.country.ifEmpty { context.getString(R.string.not_available) }
                        holder.countryView.text = country

                        if (!it.isInFavorites) {
                            holder.favoriteButton.setImageResource(R.drawable.baseline_star_border_white_24dp)
                        } else {
                            holder.favoriteButton.setImageResource(R.drawable.baseline_star_white_24dp)
                        }

                        if (!isFavoritesChanged) {
                            val logo = it.favicon

                            if (!logo.isNullOrBlank()) {
                                ImageManager.loadAlbumArtLarge(context, logo, {
                                    // A holder rebound to another station before the load ended
                                    // keeps that station's artwork.
                                    if (getStation(holder.adapterPosition) != station) return@loadAlbumArtLarge
                                    // Small artwork is scaled up to 256, very large artwork is scaled down to 512
                                    var processedBitmap: Bitmap? = it
                                    // Examples: 300x300 stays as it is, 1200x800 becomes 512x512,
                                    // and 200x800 fails the both-sides-over-256 test and becomes
                                    // 256x256. Anything between 257 and 1023 on both sides keeps
                                    // its size.
                                    if (it.height > 256 && it.width > 256) {
                                        if (it.height >= 1024 || it.width >= 1024) {
                                            processedBitmap =
                                                ImageManager.resizeBitmap(512, 512, it)
                                        }
                                    } else {
                                        processedBitmap =
                                            ImageManager.resizeBitmap(256, 256, it)
                                    }

                                    holder.imageView.setImageBitmap(processedBitmap)
                                    Animations()
                                        .alphaAnimation(0, 1, 350, holder.imageView)
                                }) {
                                    // Failure gets the same staleness check, so a late error
                                    // cannot overwrite newer artwork with the placeholder.
                                    if (getStation(holder.adapterPosition) != station) return@loadAlbumArtLarge
                                    holder.imageView.setImageResource(R.drawable.twotone_radio_white_24dp)
                                }
                            } else {
                                holder.imageView.setImageResource(R.drawable.twotone_radio_white_24dp)
                            }
                        }
                        // The highlight compares the playing position with the bound position, so
                        // it marks a row by index in the current list.
                        val selectedItemPosition = CategoryRadiosView.playingPosition
                        if (selectedItemPosition != null && selectedItemPosition == position) {
                            holder.mainLayout.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.playlist_builder_selected_track_color,
                                ),
                            )
                        } else {
                            // Clearing the background explicitly stops a recycled holder from
                            // keeping an earlier highlight.
                            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                }
            }
        }

        /**
         * Both null and 0 count as unknown. For example, 128 gives "128 Kbps", and 0 gives the
         * not-available string followed by " Kbps".
         */
        private fun formatBitrate(station: RadioStationV2): String {
            val bitrateString =
                station.bitrate
                    ?.takeIf { it != 0 }
                    ?.let { "$it" } ?: context.getString(R.string.not_available)
            return "$bitrateString Kbps"
        }

        /**
         * Always starts with the votes label. A count is formatted by TrackFormatter, and a null
         * count shows the not-available string.
         */
        private fun formatVotes(station: RadioStationV2): String =
            if (station.votes == null) {
                "${context.getString(R.string.onlineRadioVotes)} ${context.getString(R.string.not_available)}"
            } else {
                "${context.getString(R.string.onlineRadioVotes)} ${TrackFormatter.formatCount(
                    context,
                    station.votes,
                )}"
            }
    }

    /**
     * The filter is built over radioList, the full list, with the name, tags and country keys, so
     * each query can draw on all stations rather than the previous result.
     */
    override fun getFilter(): Filter =
        ItemsFilter(
            this,
            radioList,
            listOf("name", "tags", "country"),
        )

    /**
     * A favorite maps to false and false sorts before true, so compare returns a negative value
     * when only o1 is a favorite and 0 when both flags match.
     */
    class FavoriteComparator : Comparator<RadioStationV2> {
        override fun compare(
            o1: RadioStationV2,
            o2: RadioStationV2,
        ): Int = compareValues(!o1.isInFavorites, !o2.isInFavorites)
    }
}
