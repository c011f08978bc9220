/*
 * Loads the radio stations in the background and shows them behind tabs: one "all" tab plus one
 * tab per genre, each swapping in a fragment with that tab's stations. initiate must run first. It
 * adds the hidden tabs, sets the spinner, then starts the fetch on a Default-dispatcher scope. The
 * UI is updated on the Main dispatcher once the fetch ends. A fetch already running, as shown by
 * OnlineRadioManager's shared flag, is waited out by polling before this instance continues.
 * onDestroy cancels the pending work.
 */
package com.zennerel.ui_handles.online_radios

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.core.online_radio_manager.OnlineRadioManager
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStation
import com.zennerel.fragments.OnlineRadioCategoryFragment
import com.zennerel.ui_handles.menu.MenuControls
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnlineRadiosUI(
    var context: Context,
    private val tabLayout: TabLayout,
    var loadingProgressBar: ProgressBar,
    private var failedToFetchOnlineRadioStations: TextView
) {
    /**
     * Holds the most recent coroutine; the waiting branch replaces it when it re-enters
     * asyncGetRadiosAndUpdateUi from inside its own coroutine.
     */
    private var job: Job? = null
    private val tag = "OnlineRadiosUI"
    private val onlineRadioManager = OnlineRadioManager(context)
    /**
     * Has its own parent Job so that onDestroy can cancel every coroutine launched here at once.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    /**
     * Tabs are added before the fetch so that setOnTabClickListeners finds them in place once
     * stations arrive.
     */
    fun initiate() {
        setCategoriesToTabLayout()
        showHideLoadingSpinner()
        asyncGetRadiosAndUpdateUi()
    }

    private fun asyncGetRadiosAndUpdateUi() {
        // The flag is static, so a fetch started by any instance (such as the screen before a
        // re-creation) is waited for, and then this instance sets its tab listeners and spinner.
        if (!OnlineRadioManager.isFetchingInProgress) {
            job = scope.launch {
                // true when the fetch brought back at least one station; it only decides whether
                // the online radio menu is handled again.
                val wereSomeRadiosFetched = onlineRadioManager.getAllRadios()
                withContext(Dispatchers.Main) {
                    // update spinner visibility
                    showHideLoadingSpinner()
                    setOnTabClickListeners()
                    // reopen the online radio tab once radios were fetched
                    if (MenuControls.isOnlineRadioTabOpened() && wereSomeRadiosFetched) {
                        MenuControls.handle(
                            context,
                            R.id.onlineRadioMenu,
                            true
                        )
                    }
                    // show error!
                    if (OnlineRadioManager.onlineRadios.isEmpty()) {
                        onFailedToFetchRadioStations()
                    }
                }

            }
        } else {
            job = scope.launch {
                // Polls every 100 ms; cancelling the scope ends this loop at the next delay.
                while (OnlineRadioManager.isFetchingInProgress) {
                    delay(100)
                }
                // The flag is now false, so this call takes the fetch branch.
                asyncGetRadiosAndUpdateUi()
            }
        }
    }

    internal fun setOnTabClickListeners() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // reset search bar
                MenuControls.resetSearchView(PlayMusicActivity.menu, null)
                //  init UI for selected category
                if (tab.text == context.getString(R.string.allRadiosCategory)) {
                    // The "all" tab gets the whole shared list without filtering.
                    PlayMusicActivity.myFragmentManager!!.beginTransaction()
                        .replace(
                            R.id.onlineRadiosTabFragment,
                            OnlineRadioCategoryFragment.newInstance(OnlineRadioManager.onlineRadios)
                        )
                        .commitAllowingStateLoss()
                } else {
                    PlayMusicActivity.myFragmentManager!!.beginTransaction()
                        .replace(
                            R.id.onlineRadiosTabFragment,
                            OnlineRadioCategoryFragment.newInstance(
                                getRadiosForCategory(tab.text as String) as ArrayList<RadioStation>
                            )
                        )
                        .commitAllowingStateLoss()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        tabLayout.visibility = View.VISIBLE
        // select another tab and then the first one so the first tab's selection fires (has to run later)
        tabLayout.post {
            // Tab 0 may already be selected, and reselecting it only reaches the empty
            // onTabReselected, so moving to tab 1 first makes onTabSelected load tab 0's fragment.
            tabLayout.getTabAt(1)?.select()
            tabLayout.getTabAt(0)?.select()
        }
    }

    private fun setCategoriesToTabLayout() {
        // add all category for tabLayout
        tabLayout.addTab(
            tabLayout.newTab().setText(context.getString(R.string.allRadiosCategory))
        )
        // Genre tabs follow the "all" tab, which keeps index 0 for it.
        for (tab in OnlineRadioConst.STATIONS_GENRES) {
            tabLayout.addTab(
                tabLayout.newTab().setText(tab)
            )
        }
        // set color to active tab
        tabLayout.setTabTextColors(Color.BLACK, Color.RED)
        // set default invisible
        tabLayout.visibility = View.INVISIBLE
    }

    private fun getRadiosForCategory(
        category: String
    ): List<RadioStation> {
        // A station lands in every category whose name its tags contain, so one station can show
        // under several tabs.
        return OnlineRadioManager.onlineRadios.filter {
            it.tags.contains(category)
        }
    }

    internal fun onFailedToFetchRadioStations() {
        // show error ui
        failedToFetchOnlineRadioStations.visibility = View.VISIBLE
        // hide spinner
        loadingProgressBar.visibility = View.INVISIBLE
    }

    internal fun showHideLoadingSpinner() {
        // The spinner hides only when stations exist and no fetch is running; an empty list leaves
        // it showing until onFailedToFetchRadioStations hides it.
        if (OnlineRadioManager.onlineRadios.isNotEmpty() && !OnlineRadioManager.isFetchingInProgress) {
            loadingProgressBar.visibility = View.INVISIBLE
        } else {
            loadingProgressBar.visibility = View.VISIBLE
        }
    }

    fun onDestroy() {
        // Cancels only while the job is still running; once the job has completed, the scope is
        // left as is.
        if (job?.isCompleted == false) {
            job?.cancel()
            scope.cancel()
        }
    }
}
