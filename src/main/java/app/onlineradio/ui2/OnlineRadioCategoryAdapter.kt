/*
 * RecyclerView adapter that shows online radio categories as grid tiles and opens the matching
 * station list when a tile is tapped. onBindViewHolder passes each position to CategoryBinder,
 * which sets the tile's text and picks an icon by comparing the name with the special category
 * strings. A click goes through handleClick, which sets the adapter-wide busy flag, fades the tile
 * and, after 250 ms, calls openCategory. openCategory compares the tile text with the same strings
 * to pick a filter over OnlineRadioManager.cachedRadios, or the submission form, then replaces the
 * top fragment and clears busy. The displayed text therefore decides both the icon and where a tap
 * leads.
 */
package app.onlineradio.ui2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import app.onlineradio.ui.OnlineRadiosView
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.common.animation.Animations
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.fragments.OnlineRadioInCategoryFragment
import com.zennerel.fragments.SubmitRadioStationFragment
import com.zennerel.music_player.R
import kotlinx.coroutines.launch
import java.util.Locale

class OnlineRadioCategoryAdapter(context: Context,
                                 categoriesToRender: ArrayList<String>) : RecyclerView.Adapter<OnlineRadioCategoryAdapter.CategoryViewHolder>() {
    /**
     * Each holder sizes its root from the parent's height once, at creation, and wires the click
     * listener there.
     */
    inner class CategoryViewHolder(itemView: View, parent: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private var root: LinearLayout = itemView.findViewById(R.id.online_radio_element_category_gridview_root)
        private var nameView: TextView
        private var imageView: ImageView
        fun getImageView(): ImageView? {
            return imageView
        }
        fun getNameView(): TextView? {
            return nameView
        }
        private fun handleClick(adapter: OnlineRadioCategoryAdapter,
                                holder: CategoryViewHolder, view: View) {
            // busy is shared by every tile, so a second tap anywhere is ignored until openCategory
            // has run. This keeps quick repeated taps from stacking fragment replacements.
            if (!adapter.busy) {
                adapter.busy = true
                Animations().alphaAnimation(0, 1, 350, root)
                // The 250 ms delay lets part of the 350 ms fade play before the fragment is
                // swapped.
                Handler(Looper.getMainLooper()).postDelayed(
                    { openCategory(adapter = adapter, holder = holder) },
                    250
                )
            }
        }
        private fun openCategory(adapter: OnlineRadioCategoryAdapter,
                                 holder: CategoryViewHolder) {
            MenuControls.configureSearchItem(PlayMusicActivity.menu,
                adapter.context.getString(R.string.onlineRadioSearching), enabled = true)
            // The tile's visible text acts as the category key. If the name view were null,
            // toString would give "null", which matches no special name and falls through to the
            // tag filter.
            val categoryName = holder.getNameView()?.text.toString()

            if (categoryName == adapter.context.getString(R.string.allRadiosCategory)) {
                // The all-radios category passes cachedRadios with no filtering.
                val radios = radio.manager.OnlineRadioManager.cachedRadios
                val fragment = OnlineRadioInCategoryFragment.newInstance(
                    categoryName = holder.getNameView()?.text.toString(),
                    stationsInCategory = radios
                )
                PlayMusicActivity.playerFragmentManager
                    ?.beginTransaction()?.replace(R.id.topFragmentLayout, fragment)?.commit()
            } else if (categoryName == OnlineRadiosView.userCountryName) {
                // The check compares the station's countryCode with userCountryName, ignoring
                // case. Stations with a null countryCode never match.
                val radios = radio.manager.OnlineRadioManager.cachedRadios.filter {
                    it.countryCode?.lowercase() == OnlineRadiosView.userCountryName.lowercase()
                }.toCollection(ArrayList())
                val fragment = OnlineRadioInCategoryFragment.newInstance(
                    categoryName = holder.getNameView()?.text.toString(),
                    stationsInCategory = radios
                )
                PlayMusicActivity.playerFragmentManager
                    ?.beginTransaction()?.replace(R.id.topFragmentLayout, fragment)?.commit()
            } else if (categoryName == adapter.context.getString(R.string.favoriteRadiosCategory)) {
                // Only stations flagged as favorites are kept.
                val radios = radio.manager.OnlineRadioManager.cachedRadios.filter {
                    it.isInFavorites
                }.toCollection(ArrayList())
                val fragment = OnlineRadioInCategoryFragment.newInstance(
                    categoryName = holder.getNameView()?.text.toString(),
                    stationsInCategory = radios
                )
                PlayMusicActivity.playerFragmentManager
                    ?.beginTransaction()?.replace(R.id.topFragmentLayout, fragment)?.commit()
            } else if (categoryName == adapter.context.getString(R.string.submitOnlineRadioStationCategory)) {

                // The submission category opens a form instead of a station list, so no stations
                // are gathered.
                val fragment = SubmitRadioStationFragment.newInstance()

                PlayMusicActivity.playerFragmentManager
                    ?.beginTransaction()?.replace(R.id.topFragmentLayout, fragment)?.commit()
            } else {
                val radios = radio.manager.OnlineRadioManager.cachedRadios
                // Any other name is treated as a tag and matched by substring through
                // filterStations.
                val radiosInCategory = adapter.filterStations(radios, holder.getNameView()?.text.toString())
                val fragment = OnlineRadioInCategoryFragment.newInstance(
                    categoryName = holder.getNameView()?.text.toString(),
                    stationsInCategory = radiosInCategory)
                PlayMusicActivity.playerFragmentManager
                    ?.beginTransaction()?.replace(R.id.topFragmentLayout, fragment)?.commit()
            }

            // commit() only schedules the transaction, so busy is cleared before the new fragment
            // is actually shown.
            adapter.busy = false
        }
        init {
            val layoutParams = root.layoutParams
            // ElementSizeManager derives the tile height from the parent's height, which is read
            // once, when the holder is created.
            layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
            root.layoutParams = layoutParams
            nameView = itemView.findViewById(R.id.radio_category_name)
            imageView = itemView.findViewById(R.id.radio_station_category_image)
            root.setOnClickListener {
                view->handleClick(this@OnlineRadioCategoryAdapter, this@CategoryViewHolder, view)
            }
        }
    }
    /**
     * CategoryBinder is a ViewModel created for each bind. Its constructor launches a coroutine in
     * viewModelScope, which runs on the main dispatcher, so the views are changed on the UI
     * thread.
     */
    inner class CategoryBinder(private val holder: CategoryViewHolder,
                               private val position: Int) : ViewModel() {
        private var category: String? = null
        init {
            viewModelScope.launch {
                // If the position is past the end of the list, the holder keeps whatever a
                // recycled view last showed.
                if (position < categories.size) {
                    category = categories[position]
                    if (category != null) {
                        holder.getNameView()!!.text = category
                        // The first matching branch wins. If userCountryName equalled the
                        // all-radios string, the tile would get the all-radios icon.
                        when (category) {
                            context.getString(R.string.allRadiosCategory) -> {
                                holder.getImageView()?.setImageResource(R.drawable.twotone_radio_white_24dp)
                            }
                            (OnlineRadiosView.userCountryName) -> {
                                holder.getImageView()?.setImageResource(R.drawable.baseline_language_24dp)
                            }
                            context.getString(R.string.favoriteRadiosCategory) -> {
                                holder.getImageView()?.setImageResource(R.drawable.baseline_star_white_24dp)
                            }
                            context.getString(R.string.submitOnlineRadioStationCategory) -> {
                                holder.getImageView()?.setImageResource(R.drawable.baseline_add_link_48)
                            }
                            else -> {
                                holder.getImageView()?.setImageResource(R.drawable.baseline_library_music_24dp)
                            }
                        }
                    }
                }
            }
        }
    }
    private val context = context
    private val logTag = "OnlineRadioCategoriesViewAdapter"
    private val categories = categoriesToRender
    /**
     * busy is shared across all holders and is set and cleared only on the main thread.
     */
    private var busy = false

    /**
     * Matches case-insensitively with Locale.ROOT, and any substring counts. For example, category
     * "Rock" matches the tags "classic rock,pop" and also "rockabilly". An empty category matches
     * every station.
     */
    private fun filterStations(list: ArrayList<RadioStationV2>, category: String): List<RadioStationV2> {
        val filtered = arrayListOf<RadioStationV2>()
        list.forEach {
            if (it.tags.lowercase(Locale.ROOT).contains(category.lowercase(Locale.ROOT))){
                filtered.add(it)
            }
        }
        return filtered
    }
    fun bindCategory(holder: CategoryViewHolder, position: Int) {
        // The binder does its work in its constructor, so the returned instance is not kept.
        CategoryBinder(holder, position)
    }
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): CategoryViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.element_online_radio_category_gridview, parent, false)
        return CategoryViewHolder(itemView = view, parent = parent)
    }
    override fun getItemCount(): Int {
        return categories.size
    }
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        bindCategory(holder, position)
    }
}
