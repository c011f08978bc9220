/*
 * Routes options-menu clicks on the music player screen to the matching top fragment, and keeps
 * the toolbar search view and tab icons in step with that choice. handle is the entry point: for
 * each tab item it checks that PlayMusicActivity's static menu and fragment manager exist, records
 * the item, resets the search view and enables or disables it, sets its hint, switches the
 * fragment, then dims every tab icon but the chosen one. State is shared through companion fields:
 * lastItemFromMainMenuId, isOnlineRadioTabOpened and shouldUpdateOnlineRadioPlayControls.
 * initSearchView separately attaches a listener that filters the current list adapter as the user
 * types.
 */
package com.zennerel.ui_handles.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.activities.SettingsActivity
import com.zennerel.common.Commons
import com.zennerel.common.misc.RateSuggestionsAndPrivacyPolicyServices
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.model.TopFragmentLayoutEnum
import com.zennerel.views.listview_adapters.online_radio.OnlineRadioViewAdapter
import com.zennerel.views.listview_adapters.playlists.PlaylistViewAdapter
import com.zennerel.views.listview_adapters.playlists_builder.SolvoLixViewAdapter
import com.zennerel.views.listview_adapters.tracks.TracksViewAdapter

/**
 * Menu bar controls.
 * Manage menu options clicks
 * Manage highlighting current selection in options
 * Manage search view tools
 */
class MenuControls {

    companion object {
        private const val TAG = "MenuControls"

        /**
         * Returns false only for an id the when does not list; every listed id returns true, even
         * when the branch ends in an error toast. shouldUpdateSomething is passed on only for the
         * tracks and online radio tabs.
         */
        fun handle(context: Context, itemId: Int, shouldUpdateSomething: Boolean): Boolean {

            when (itemId) {
                // Matched so that handle returns true, but nothing is done.
                android.R.id.home -> {
                }
                R.id.backButtonMenu -> {
                    // The activity is finished first and then its options menu is invalidated; the
                    // cast throws ClassCastException if context is not an Activity.
                    val activity =
                        (context as Activity).also { it.finish() }
                    activity.invalidateOptionsMenu()
                }
                R.id.tracksViewMenu -> {
                    // Both statics must be non-null, otherwise only a long toast is shown and no
                    // tab state changes.
                    if (PlayMusicActivity.menu != null && PlayMusicActivity.myFragmentManager != null) {
                        lastItemFromMainMenuId = itemId
                        // This call already clears the search view with no hint; the following
                        // resetSearchView sets the hint text for this tab.
                        resetAndToggleEnableSearchView(PlayMusicActivity.menu, true)
                        resetSearchView(
                            PlayMusicActivity.menu,
                            context.getString(R.string.searchTrackslist)
                        )
                        // The flag is stored before the fragment switch runs.
                        MediaPlayerState.setShouldUpdateTracksListUI(shouldUpdateSomething)

                        PlayMusicActivity.switchTopFragmentLayout(TopFragmentLayoutEnum.TRACKS_LIST)

                        highlightCurrentMenuItemClicked(PlayMusicActivity.menu, R.id.tracksViewMenu)
                    } else {
                        val str = context.getString(R.string.menuOrFragmentAreNull)
                        Commons.showToast(context, str, Toast.LENGTH_LONG)
                    }
                }
                R.id.playlistMenu -> {
                    if (PlayMusicActivity.menu != null && PlayMusicActivity.myFragmentManager != null) {
                        lastItemFromMainMenuId = itemId
                        resetAndToggleEnableSearchView(PlayMusicActivity.menu, true)
                        resetSearchView(
                            PlayMusicActivity.menu,
                            context.getString(R.string.searchPlaylist)
                        )

                        // The playlist tab sets no update flag, so shouldUpdateSomething has no
                        // effect here.
                        PlayMusicActivity.switchTopFragmentLayout(TopFragmentLayoutEnum.PLAYLIST)

                        highlightCurrentMenuItemClicked(PlayMusicActivity.menu, R.id.playlistMenu)
                    } else {
                        val str = context.getString(R.string.menuOrFragmentAreNull)
                        Commons.showToast(context, str, Toast.LENGTH_LONG)
                    }
                }
                R.id.onlineRadioMenu -> {
                    if (PlayMusicActivity.menu != null && PlayMusicActivity.myFragmentManager != null) {
                        lastItemFromMainMenuId = itemId
                        resetAndToggleEnableSearchView(PlayMusicActivity.menu, true)
                        resetSearchView(
                            PlayMusicActivity.menu,
                            context.getString(R.string.onlineRadioSearching)
                        )

                        MediaPlayerState.setShouldUpdateRadioStationListUI(shouldUpdateSomething)

                        PlayMusicActivity.switchTopFragmentLayout(TopFragmentLayoutEnum.ONLINE_RADIO)
                        highlightCurrentMenuItemClicked(PlayMusicActivity.menu, R.id.onlineRadioMenu)
                    } else {
                        val str = context.getString(R.string.menuOrFragmentAreNull)
                        Commons.showToast(context, str, Toast.LENGTH_LONG)
                    }
                }
                R.id.equalizerMenu -> {
                    if (PlayMusicActivity.menu != null && PlayMusicActivity.myFragmentManager != null) {
                        // The equalizer is recorded as the last item even when it then refuses to
                        // open because there is no main player.
                        lastItemFromMainMenuId = itemId

                        if (MediaPlayerState.mainPlayer != null) {

                            // Search is disabled while the equalizer is shown.
                            resetAndToggleEnableSearchView(PlayMusicActivity.menu, false)

                            PlayMusicActivity.switchTopFragmentLayout(TopFragmentLayoutEnum.EQUALIZER)
                            // Passing null takes the else branch of
                            // highlightCurrentMenuItemClicked, dimming all three tab icons.
                            highlightCurrentMenuItemClicked(PlayMusicActivity.menu, null)
                        } else {
                            val str =
                                context.getString(R.string.equalizerCannotStart)
                            Commons.showToast(context, str, Toast.LENGTH_SHORT)
                        }
                    } else {
                        val str = context.getString(R.string.menuOrFragmentAreNull)
                        Commons.showToast(context, str, Toast.LENGTH_LONG)
                    }
                }
                R.id.settingsMenu -> {
                    val intent = Intent(context, SettingsActivity::class.java)
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                R.id.rateUsMenu -> {
                    // Both this branch and the suggestions branch require context to be an
                    // Activity.
                    RateSuggestionsAndPrivacyPolicyServices.rateUsToPlayStore(context as Activity)
                }
                R.id.suggestionsMenu -> {
                    RateSuggestionsAndPrivacyPolicyServices.sendEmailSuggestion(context as Activity)
                }
                else -> return false
            }
            return true
        }

        /**
         * Construct a listener for the users search query
         */
        fun initSearchView(
            menu: Menu,
            listView: RecyclerView,
            classType: SearchViewClassTypeEnum
        ) {
            // The menu must contain searchMenu with an AppCompat SearchView as its action view, or
            // this line throws.
            val searchView = menu.findItem(R.id.searchMenu).actionView as SearchView

            // The listener object implements both the framework and AppCompat interfaces; the
            // AppCompat SearchView uses it through the AppCompat one.
            searchView.setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener,
                SearchView.OnQueryTextListener {

                /**
                 * Filters the list's adapter by the search query
                 */
                override fun onQueryTextChange(searchFor: String): Boolean {
                    // A null adapter skips filtering. The adapter's type must match classType: for
                    // example TRACK_LIST with a PlaylistViewAdapter throws ClassCastException.
                    if (listView.adapter != null) {
                        when (classType) {
                            SearchViewClassTypeEnum.TRACK_LIST ->
                                (listView.adapter as TracksViewAdapter).filter.filter(searchFor)
                            SearchViewClassTypeEnum.PLAYLIST_LIST ->
                                (listView.adapter as PlaylistViewAdapter).filter.filter(searchFor)
                            SearchViewClassTypeEnum.PLAYLIST_BUILDER ->
                                (listView.adapter as SolvoLixViewAdapter).filter.filter(
                                    searchFor
                                )
                            SearchViewClassTypeEnum.ONLINE_RADIO -> (listView.adapter as OnlineRadioViewAdapter).filter.filter(
                                searchFor
                            )
                            else -> {
                            }
                        }
                    }
                    // Returning false leaves the SearchView's default handling in place.
                    return false
                }

                /**
                 * Submitting is not handled; filtering happens while typing
                 */
                override fun onQueryTextSubmit(searchFor: String): Boolean {
                    return false
                }
            })
        }

        /**
         * With non-null text it replaces the item's title and tooltip; with null the previous
         * title stays. It then empties the query without submitting, drops focus and collapses the
         * item.
         */
        fun resetSearchView(menu: Menu?, searchViewSuggestionText: String?) {
            if (menu != null) {
                val searchView = menu.findItem(R.id.searchMenu)

                searchViewSuggestionText?.let {
                    searchView.title = it
                    // MenuItem tooltips exist only from API 26.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        searchView.tooltipText = it
                    }
                }
                (searchView.actionView as SearchView).setQuery("", false)
                (searchView.actionView as SearchView).clearFocus()
                searchView.collapseActionView()
            } else {
                Log.d(TAG, "Menu is nulL!")
            }
        }

        /**
         * Activates/deactivates the search view search tool
         */
        fun resetAndToggleEnableSearchView(menu: Menu?, isEnabled: Boolean) {
            if (menu != null) {

                // Null hint keeps whatever title the item already has.
                resetSearchView(menu, null)

                val searchView = menu.findItem(R.id.searchMenu)

                // A disabled item cannot be tapped, which keeps the search tool off for tabs such
                // as the equalizer.
                searchView.isEnabled = isEnabled
            } else {
                Log.d(TAG, "Menu is nulL!")
            }
        }

        /**
         * Set by highlightCurrentMenuItemClicked: true only when the online radio tab was
         * highlighted.
         */
        var isOnlineRadioTabOpened: Boolean = false
        /**
         * Set to true by every highlightCurrentMenuItemClicked call that has a menu, whichever tab
         * it highlights.
         */
        var shouldUpdateOnlineRadioPlayControls: Boolean = false

        /**
         * Highlights current menu selected by user
         */
        fun highlightCurrentMenuItemClicked(menu: Menu?, resId: Int?) {
            if (menu != null) {
                // A resId that is not one of the three tabs, including null, dims all three.
                when (resId) {
                    R.id.onlineRadioMenu -> {
                        menu.findItem(R.id.tracksViewMenu).icon.alpha = 80 //Semi transparent
                        menu.findItem(R.id.playlistMenu).icon.alpha = 80
                        menu.findItem(R.id.onlineRadioMenu).icon.alpha = 255
                        isOnlineRadioTabOpened = true
                    }
                    R.id.playlistMenu -> {
                        menu.findItem(R.id.tracksViewMenu).icon.alpha = 80
                        menu.findItem(R.id.playlistMenu).icon.alpha = 255
                        menu.findItem(R.id.onlineRadioMenu).icon.alpha = 80
                        isOnlineRadioTabOpened = false
                    }
                    R.id.tracksViewMenu -> {
                        menu.findItem(R.id.tracksViewMenu).icon.alpha = 255
                        menu.findItem(R.id.playlistMenu).icon.alpha = 80
                        menu.findItem(R.id.onlineRadioMenu).icon.alpha = 80
                        isOnlineRadioTabOpened = false
                    }
                    else -> {
                        menu.findItem(R.id.tracksViewMenu).icon.alpha = 80
                        menu.findItem(R.id.playlistMenu).icon.alpha = 80
                        menu.findItem(R.id.onlineRadioMenu).icon.alpha = 80
                        isOnlineRadioTabOpened = false
                    }
                }
                // Set after every highlight, not just when switching to radio.
                shouldUpdateOnlineRadioPlayControls = true
            } else {
                // With a null menu neither icons nor flags change.
                Log.d(TAG, "Menu is nulL!")
            }
        }

        /**
         * Starts at the tracks tab; handle overwrites it whenever a tab or the equalizer passes
         * its null checks.
         */
        var lastItemFromMainMenuId: Int = R.id.tracksViewMenu

        /**
         * Pulls the search text frame left by setting its left margin to -16, a raw pixel value
         * rather than dp.
         */
        fun removeSearchViewLeftMargin(menu: Menu?) {
            if (menu != null) {
                val searchView = menu.findItem(R.id.searchMenu)

                // search_edit_frame must be a LinearLayout with LinearLayout.LayoutParams, or the
                // casts below throw.
                val searchPlate =
                    (searchView.actionView as SearchView).findViewById<View>(R.id.search_edit_frame)

                ((searchPlate as LinearLayout).layoutParams as LinearLayout.LayoutParams).leftMargin = -16
            } else {
                Log.d(TAG, "Menu is nulL!")
            }
        }
    }
}
