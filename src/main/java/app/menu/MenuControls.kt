/*
 * Handles the player screen's options menu: handleMenuItemClick maps a tapped item id to a top
 * fragment, a toast, a delayed back action, or an external screen or flow, and returns whether the
 * click was handled. Each tab switch runs the same sequence: store the id in selectedMenuId, reset
 * and relabel the search item through configureSearchItem, replace the top fragment, then update
 * the tab icon alpha. A MenuControls instance ties the search item to one RecyclerView through
 * attachSearch. The search listener reads the listView field at query time, so detachListView
 * stops further filtering. Menu, fragment manager and playback state come from static holders such
 * as PlayMusicActivity and MediaPlayerState.
 */
package app.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView as AppCompatSearchView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import app.monetization.BillingManager
import app.externalaudio.ManageMediaPlayers
import app.onlineradio.ui2.OnlineRadioInCategoryAdapter
import app.tracks.TracksListGenerator
import app.tracks2.TracksViewAdapter
import app.ui.AppLinks
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.SettingsActivity
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.fragments.ArtistInfoFragment
import com.zennerel.fragments.EqualizerFragment
import com.zennerel.fragments.NowPlayingFragment
import com.zennerel.fragments.OnlineRadioFragment
import com.zennerel.fragments.PlaylistFragment
import com.zennerel.fragments.TracksListFragment
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.model.TopFragmentLayoutEnum
import com.zennerel.music_player.R
import playlist.builder.SolvoLixAdapter
import playlist.ui.PlaylistAdapter
import sorting.SortView
import com.zennerel.common.Commons

class MenuControls {
    /**
     * The list that search filters. attachSearch sets it and detachListView clears it; while it is
     * null, text changes do nothing.
     */
    private var listView: RecyclerView? = null

    fun detachListView() {
        this.listView = null
    }

    companion object {
        /**
         * The id of the last screen chosen through rememberMenuId, readable from anywhere but
         * writable only inside the companion. It stays null until a tab, equalizer or artist-info
         * switch succeeds.
         */
        var selectedMenuId: Int? = null
            private set

        /**
         * Runs 250 ms after a back-button tap, from handleMenuItemClick. It requires an Activity
         * context because of the cast. Invalidating the options menu makes Android rebuild the
         * menu before Commons.handleBack runs.
         */
        private fun refreshOptionsMenu(context: Context) {
            (context as Activity).invalidateOptionsMenu()
            Commons.handleBack(context)
        }

        // Shows the selected tab's icon fully opaque and dims the others.
        private fun updateMenuIconAlpha(menu: Menu?, selectedId: Int?) {
            // A null menu is logged and skipped, so icon alpha stays as it was.
            if (menu == null) {
                Log.d("MenuControls", "Menu is null!")
                return
            }

            // The selected tab gets alpha 255 and the other three get 80. For example, selectedId
            // = playlistMenu reaches the branch where only playlistMenu is 255. A null id, or one
            // that is not among the four tabs (the equalizer and artist-info paths pass null),
            // dims all four.
            if (selectedId == null || selectedId != R.id.nowPlayingMenu) {
                if (selectedId == null || selectedId != R.id.tracksViewMenu) {
                    if (selectedId == null || selectedId != R.id.playlistMenu) {
                        if (selectedId == null || selectedId != R.id.onlineRadioMenu) {
                            menu.findItem(R.id.tracksViewMenu).icon?.alpha = 80
                            menu.findItem(R.id.playlistMenu).icon?.alpha = 80
                            menu.findItem(R.id.onlineRadioMenu).icon?.alpha = 80
                            menu.findItem(R.id.nowPlayingMenu).icon?.alpha = 80
                        } else {
                            menu.findItem(R.id.tracksViewMenu).icon?.alpha = 80
                            menu.findItem(R.id.playlistMenu).icon?.alpha = 80
                            menu.findItem(R.id.onlineRadioMenu).icon?.alpha = 255
                            menu.findItem(R.id.nowPlayingMenu).icon?.alpha = 80
                        }
                    } else {
                        menu.findItem(R.id.tracksViewMenu).icon?.alpha = 80
                        menu.findItem(R.id.playlistMenu).icon?.alpha = 255
                        menu.findItem(R.id.onlineRadioMenu).icon?.alpha = 80
                        menu.findItem(R.id.nowPlayingMenu).icon?.alpha = 80
                    }
                } else {
                    menu.findItem(R.id.tracksViewMenu).icon?.alpha = 255
                    menu.findItem(R.id.playlistMenu).icon?.alpha = 80
                    menu.findItem(R.id.onlineRadioMenu).icon?.alpha = 80
                    menu.findItem(R.id.nowPlayingMenu).icon?.alpha = 80
                }
            } else {
                menu.findItem(R.id.tracksViewMenu).icon?.alpha = 80
                menu.findItem(R.id.playlistMenu).icon?.alpha = 80
                menu.findItem(R.id.onlineRadioMenu).icon?.alpha = 80
                menu.findItem(R.id.nowPlayingMenu).icon?.alpha = 255
            }
        }

        /**
         * Returns without showing anything when PlayMusicActivity.playerFragmentManager or any step
         * of the chain is null, or when the value has no case.
         */
        private fun showTopFragment(topFragmentLayoutEnum: TopFragmentLayoutEnum) {
            val transaction: FragmentTransaction
            val fragmentManager: FragmentManager

            // Every case replaces whatever fills R.id.topFragmentLayout with a new fragment from
            // newInstance(). Nothing is added to the back stack.
            when (topFragmentLayoutEnum) {
                TopFragmentLayoutEnum.NOW_PLAYING -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, NowPlayingFragment.newInstance()) ?: return
                }
                TopFragmentLayoutEnum.TRACKS_LIST -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, TracksListFragment.newInstance()) ?: return
                }
                TopFragmentLayoutEnum.PLAYLIST -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, PlaylistFragment.newInstance()) ?: return
                }
                TopFragmentLayoutEnum.ONLINE_RADIO -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, OnlineRadioFragment.newInstance()) ?: return
                }
                TopFragmentLayoutEnum.EQUALIZER -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, EqualizerFragment.newInstance()) ?: return
                }
                TopFragmentLayoutEnum.ARTIST_INFO -> {
                    fragmentManager = PlayMusicActivity.playerFragmentManager ?: return
                    transaction = fragmentManager.beginTransaction()
                        ?.replace(R.id.topFragmentLayout, ArtistInfoFragment.newInstance()) ?: return
                }
                else -> return
            }

            // commit() schedules the replacement rather than running it immediately.
            transaction.commit()
        }

        /**
         * Returns the same value as reading selectedMenuId directly.
         */
        fun getSelectedMenuIdValue(): Int? = selectedMenuId

        /**
         * Returns true when the id matched a known item, even if the action only showed a toast.
         * It returns false for unknown or null ids so the caller can pass the click on. The
         * context must be an Activity for the back, contact and review items because of the casts.
         * shouldUpdateListUI is used only by the tracks and online-radio tabs.
         */
        fun handleMenuItemClick(context: Context, itemId: Int?, shouldUpdateListUI: Boolean): Boolean {
            // The home/up item is consumed without doing anything.
            if (itemId != null && itemId == android.R.id.home) {
                return true
            }


            if (itemId != null && itemId == R.id.nowPlayingMenu) {
                rememberMenuId(itemId)
                configureSearchItem(PlayMusicActivity.menu, null, false)
                showTopFragment(TopFragmentLayoutEnum.NOW_PLAYING)
                updateMenuIconAlpha(PlayMusicActivity.menu, R.id.nowPlayingMenu)
            } else if (itemId != null && itemId == R.id.tracksViewMenu) {
                rememberMenuId(itemId)
                // The tracks and playlist tabs enable the search item. The now-playing, radio,
                // equalizer and artist-info paths disable it, and the radio tab still sets a hint
                // title.
                configureSearchItem(PlayMusicActivity.menu, context.getString(R.string.searchTrackslist), true)
                // The list-refresh flag is written before the fragment transaction is committed.
                MediaPlayerState.shouldUpdateTracksListUI = shouldUpdateListUI
                showTopFragment(TopFragmentLayoutEnum.TRACKS_LIST)
                updateMenuIconAlpha(PlayMusicActivity.menu, R.id.tracksViewMenu)
                MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
            } else if (itemId != null && itemId == R.id.playlistMenu) {
                rememberMenuId(itemId)
                configureSearchItem(PlayMusicActivity.menu, context.getString(R.string.searchPlaylist), true)
                showTopFragment(TopFragmentLayoutEnum.PLAYLIST)
                updateMenuIconAlpha(PlayMusicActivity.menu, R.id.playlistMenu)
                MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
            } else if (itemId != null && itemId == R.id.onlineRadioMenu) {
                rememberMenuId(itemId)
                configureSearchItem(PlayMusicActivity.menu, context.getString(R.string.onlineRadioSearching), false)
                MediaPlayerState.shouldUpdateRadioStationListUI = shouldUpdateListUI
                showTopFragment(TopFragmentLayoutEnum.ONLINE_RADIO)
                updateMenuIconAlpha(PlayMusicActivity.menu, R.id.onlineRadioMenu)
                MediaPlayerState.shouldUpdatePlayPauseControlsUI = true
            } else if (itemId != null && itemId == R.id.equalizerMenu) {
                // The equalizer opens only while a current player exists; otherwise the selection,
                // search item and icons are left unchanged.
                if (ManageMediaPlayers.companion.currentPlayer != null) {
                    rememberMenuId(itemId)
                    configureSearchItem(PlayMusicActivity.menu, null, false)
                    showTopFragment(TopFragmentLayoutEnum.EQUALIZER)
                    // Passing null dims all four tab icons, because the equalizer is not a tab.
                    updateMenuIconAlpha(PlayMusicActivity.menu, null)
                } else {
                    Commons.showToast(context, context.getString(R.string.equalizerCannotStart), Toast.LENGTH_SHORT)
                }
            } else if (itemId != null && itemId == R.id.backButtonMenu) {
                // The refresh is posted to the main thread with a 250 ms delay instead of running
                // inside the click callback.
                Handler(Looper.getMainLooper()).postDelayed(
                    { refreshOptionsMenu(context) },
                    250
                )
            } else if (itemId != null && itemId == R.id.settingsMenu) {
                // FLAG_ACTIVITY_NEW_TASK is set on the intent so that it can also start from a
                // context that is not an Activity.
                Commons.startActivity(
                    context,
                    Intent(context, SettingsActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    false
                )
            } else if (itemId != null && itemId == R.id.contactUsMenu) {
                AppLinks.sendContactEmail(context as Activity)
            } else if (itemId != null && itemId == R.id.reviewAppMenu) {
                AppLinks.openStorePage(context as Activity)
            } else if (itemId != null && itemId == R.id.purchaseRemoveAdsMenu) {
                BillingManager.launchPurchaseFlow(context, "purchase_remove_ads")
            } else if (!(itemId != null && itemId == 1) && (itemId == null || itemId != R.id.aboutTheArtistMenu)) {
                return false
            } else {
                val isNotPlayingOnlineRadio = MediaPlayerState.currentPlayingType != MediaPlayerPlayingType.ONLINE_RADIO_PLAYING

                // Artist details are refused when the track list is empty or online radio is
                // playing. For example, with 0 tracks the toast appears even if a player exists.
                if (TracksListGenerator.getTrackCount() == 0 || !isNotPlayingOnlineRadio) {
                    Commons.showToast(context, context.getString(R.string.artistDetailsDisabled))
                } else if (ManageMediaPlayers.companion.currentPlayer != null) {
                    // The stored id may be 1 instead of aboutTheArtistMenu, depending on which id
                    // arrived.
                    rememberMenuId(itemId)
                    configureSearchItem(PlayMusicActivity.menu, null, false)
                    showTopFragment(TopFragmentLayoutEnum.ARTIST_INFO)
                    updateMenuIconAlpha(PlayMusicActivity.menu, null)
                } else {
                    Commons.showToast(context, context.getString(R.string.artistDetailsCannotStart), Toast.LENGTH_SHORT)
                }
            }

            return true
        }

        fun rememberMenuId(itemId: Int?) {
            selectedMenuId = itemId
        }

        /**
         * A null title or enabled leaves that property as it is. The query is still cleared and
         * the item collapsed, so switching screens never keeps an old filter open.
         */
        fun configureSearchItem(
            menu: Menu?,
            title: String?,
            enabled: Boolean?
        ) {
            if (menu == null) {
                Log.d("MenuControls", "Menu is null!")
                return
            }

            // A menu without R.id.searchMenu is skipped silently.
            val searchItem = menu.findItem(R.id.searchMenu)

            if (searchItem != null) {
                // The action view must be an AppCompat SearchView, or the cast throws.
                val searchView = searchItem.actionView as AppCompatSearchView
                // Passing false clears the text without submitting it as a query.
                searchView.setQuery("", false)
                searchView.clearFocus()
                // If the item is expanded, collapsing it also runs the collapse callback set in
                // attachSearch, which restores the tab items and sets the list-update flags.
                searchItem.collapseActionView()

                if (title != null) {
                    searchItem.title = title

                    // Tooltip text needs API 26 (O) or newer; older versions get only the title.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        searchItem.tooltipText = title
                    }
                }

                if (enabled != null) {
                    searchItem.isEnabled = enabled
                }
            }
        }
    }

    /**
     * Call this after the options menu is created, because both listeners are set on the current
     * search item. It replaces any list stored earlier on this instance. classType must match the
     * adapter in use, because onQueryTextChange casts the adapter to the class tied to that value.
     * A mismatch throws ClassCastException on the first keystroke.
     */
    fun attachSearch(context: Context?, menu: Menu, listView: RecyclerView, classType: SearchViewClassTypeEnum) {
        this.listView = listView
        (menu.findItem(R.id.searchMenu).actionView as AppCompatSearchView).setOnQueryTextListener(object :
            AppCompatSearchView.OnQueryTextListener {
            // Filters the list on every text change. It does nothing when no list is attached or
            // the list has no adapter, and the Filter runs asynchronously. Returning false leaves
            // default handling to the SearchView.
            override fun onQueryTextChange(searchFor: String): Boolean {
                this@MenuControls.listView?.let {
                    if (it.adapter != null) {
                        val filter = when (classType) {
                            SearchViewClassTypeEnum.TRACK_LIST -> (it.adapter as TracksViewAdapter).filter
                            SearchViewClassTypeEnum.PLAYLIST_LIST -> (it.adapter as PlaylistAdapter).filter
                            SearchViewClassTypeEnum.PLAYLIST_BUILDER -> (it.adapter as SolvoLixAdapter).filter
                            SearchViewClassTypeEnum.ONLINE_RADIO -> (it.adapter as OnlineRadioInCategoryAdapter).filter
                            else -> return false
                        }

                        filter.filter(searchFor)
                    }
                }
                return false
            }

            override fun onQueryTextSubmit(searchFor: String): Boolean {
                // Submitting does nothing here, because filtering already happened as the text
                // changed.
                return false
            }
        })
        menu.findItem(R.id.searchMenu)
            .setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Reverses the expand callback: it shows the sort view, puts the three tab items
                // back in the action bar, and flags both the tracks list and the radio list for a
                // refresh. Returning true lets the collapse go ahead.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    SortView.showSortingView(context)
                    menu.findItem(R.id.tracksViewMenu)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menu.findItem(R.id.playlistMenu)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menu.findItem(R.id.onlineRadioMenu)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    MediaPlayerState.shouldUpdateTracksListUI = true
                    MediaPlayerState.shouldUpdateRadioStationListUI = true
                    return true
                }

                // While searching, the sort view is hidden and the three tab items move to the
                // overflow menu, which leaves room for the search field. Returning true lets the
                // expansion go ahead.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    SortView.hideSortingView(context)
                    menu.findItem(R.id.tracksViewMenu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menu.findItem(R.id.playlistMenu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menu.findItem(R.id.onlineRadioMenu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    return true
                }
            })
    }
}
