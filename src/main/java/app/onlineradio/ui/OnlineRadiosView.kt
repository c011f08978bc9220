/*
 * Drives the online radio screen: loadRadios picks a country from saved setup data or a default,
 * and fetchRadios loads stations on a background coroutine. When the cache loads, both lists are
 * filled at once on the main thread while an update runs; otherwise a repeatable polling task
 * mirrors OnlineRadioManager's progress and fills the lists when the fetch completes.
 * populateRadioLists builds the suggested stations and the category list, keeps both grids hidden,
 * and fades them in 700 ms later, which sets radiosLoaded and so ends the polling check. cleanup
 * cancels the job, the pending fade, the fetch and the polling task.
 */
package app.onlineradio.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.common.animation.Animations
import com.zennerel.common.misc.ElementSizeManager
import app.menu.MenuControls
import app.onlineradio.ui2.OnlineRadioAdapter
import app.onlineradio.ui2.OnlineRadioCategoryAdapter
import app.country.CountryNameProvider
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import radio.manager.OnlineRadioManager
import misatec.RepeatableTasks
import misatec.RepeatableTasks.TaskManager.TaskToExecute
import java.util.UUID

class OnlineRadiosView(
    private val context: Context,
    private val suggestedRadiosGridView: RecyclerView,
    private val categoriesRadiosGridView: RecyclerView,
    private val loadingProgressBar: ProgressBar,
    private val loadingRadiosTextView: TextView,
    private val failedToFetchLayout: LinearLayout
) {

    private val logTag = "OnlineRadiosUI"
    /**
     * A random UUID makes the token unique to this instance, so removeTask only drops this view's
     * polling task.
     */
    private val loadingProgressHandlerToken = "loadingRadiosProgressBarHandler-${UUID.randomUUID()}"
    private val radioManager = OnlineRadioManager(context)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; every view change is
     * switched back to Dispatchers.Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Becomes true only at the end of finishLoadingAnimation; NotLoadedCheck reads it, and cleanup
     * and showFetchError reset it.
     */
    private var radiosLoaded = false
    private var loadJob: Job? = null
    private val fadeInHandler = Handler(Looper.getMainLooper())

    companion object {
        // Holds the country value chosen in loadRadios and is inserted as the second category
        // entry.
        var userCountryName = ""
            private set
    }

    private fun fetchRadios(country: String) {
        loadJob = scope.launch {
            // Cached path: the lists are shown from the cache right away, and no polling task is
            // enqueued.
            if (radioManager.loadCachedRadios()) {
                radioManager.updateRadiosAsync(country)
                withContext(Dispatchers.Main) {
                    showLoading()
                    populateRadioLists()
                }
                return@launch
            }

            // Polls the fetch progress until the radios are loaded
            RepeatableTasks.enqueue(
                TaskToExecute(
                    loadingProgressHandlerToken,
                    NotLoadedCheck(),
                    ProgressUpdater()
                )
            )

            // The indicator is shown before initFetchRadios starts, so it is already visible while
            // ProgressUpdater feeds it progress.
            withContext(Dispatchers.Main) { showLoading() }
            radioManager.initFetchRadios(country)
        }
    }

    private fun hideLoadingIndicator() {
        loadingProgressBar.visibility = View.GONE
        loadingRadiosTextView.apply {
            animation?.cancel()
            animation = null
            visibility = View.GONE
        }
    }

    private fun showCategories(categories: ArrayList<String>) {
        // INVISIBLE keeps the grid hidden until finishLoadingAnimation fades it in.
        categoriesRadiosGridView.visibility = View.INVISIBLE
        with(OnlineRadioCategoryAdapter(context, categories)) {
            categoriesRadiosGridView.setHasFixedSize(true)
            categoriesRadiosGridView.itemAnimator = null
            categoriesRadiosGridView.adapter = this
        }
    }

    private fun showSuggestedRadios(radios: ArrayList<RadioStationV2>) {
        suggestedRadiosGridView.visibility = View.INVISIBLE
        with(OnlineRadioAdapter(context, radios)) {
            // Portrait gets one column and landscape two; any other orientation value keeps
            // whatever layout manager is already set.
            when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> suggestedRadiosGridView.layoutManager = GridLayoutManager(context, 1)
                Configuration.ORIENTATION_LANDSCAPE -> suggestedRadiosGridView.layoutManager = GridLayoutManager(context, 2)
            }

            suggestedRadiosGridView.setHasFixedSize(true)
            suggestedRadiosGridView.itemAnimator = null
            suggestedRadiosGridView.adapter = this
        }
    }

    private fun showFetchError() {
        // Clearing the flag keeps NotLoadedCheck returning true.
        radiosLoaded = false
        failedToFetchLayout.visibility = View.VISIBLE
        loadingRadiosTextView.visibility = View.GONE
        loadingRadiosTextView.apply {
            animation?.cancel()
            animation = null
        }
        loadingProgressBar.visibility = View.GONE
        OnlineRadioManager.reset()
    }

    private fun showLoading() {
        loadingProgressBar.visibility = View.VISIBLE
        loadingRadiosTextView.visibility = View.VISIBLE
    }

    private fun populateRadioLists() {
        val selectedMenu = MenuControls.getSelectedMenuIdValue()
        // If another menu is selected by now, nothing is filled and the loading indicator stays as
        // it is.
        if (selectedMenu == R.id.onlineRadioMenu) {
            ElementSizeManager.resetListViewElementsPerScrollSize()

            if (OnlineRadioManager.cachedRadios.isEmpty()) {
                showFetchError()
                return
            }

            // Promoted stations sorted by votes, highest first, or the default list if none are
            // promoted; distinctBy keeps the first station per name, so for two "Jazz" entries
            // with 50 and 10 votes the 50-vote one stays.
            val suggestedRadios = OnlineRadioManager.cachedRadios
                .filter { it.promoted }
                .sortedWith(VotesComparator())
                .ifEmpty { OnlineRadioConst.defaultPromotedSuggestedRecommendedOnlineRadios }
                .distinctBy { it.name }
                .let { ArrayList(it) }

            showSuggestedRadios(suggestedRadios)

            // Inserting at 0 to 3 in turn puts these four fixed entries ahead of every genre,
            // which shift down by four.
            val categories = ArrayList(OnlineRadioConst.STATIONS_GENRES).apply {
                add(0, context.getString(R.string.allRadiosCategory))
                add(1, userCountryName)
                add(2, context.getString(R.string.favoriteRadiosCategory))
                add(3, context.getString(R.string.submitOnlineRadioStationCategory))
            }

            showCategories(categories)

            // The 700 ms delay gives the new adapters time before the fade; cleanup removes this
            // callback if it is still pending.
            fadeInHandler.postDelayed({
                finishLoadingAnimation()
            }, 700)
        }
    }

    private fun finishLoadingAnimation() {
        suggestedRadiosGridView.visibility = View.VISIBLE
        categoriesRadiosGridView.visibility = View.VISIBLE
        Animations().alphaAnimation(0, 1, 700, suggestedRadiosGridView)
        Animations().alphaAnimation(0, 1, 700, categoriesRadiosGridView)

        hideLoadingIndicator()
        // Set last, after the grids are visible, so the polling check stops only once the lists
        // are actually shown.
        radiosLoaded = true
    }

    fun loadRadios() {
        val setupData = LocalStorage.getAppSetupDialogData(context)
        // Falls back to the default country when no setup data is stored or it has no country
        // code.
        val country = setupData?.radioCountyCode
            ?: CountryNameProvider.getDefaultCountry(context)
        userCountryName = country
        fetchRadios(country)
    }

    fun cleanup() {
        loadJob?.cancel()
        loadJob = null
        // Passing null removes every pending callback on this handler, including a queued fade-in.
        fadeInHandler.removeCallbacksAndMessages(null)
        radiosLoaded = false
        radioManager.cancelFetching()
        RepeatableTasks.removeTask(loadingProgressHandlerToken)
    }

    private inner class NotLoadedCheck : Function0<Boolean> {
        /**
         * True while the lists are not yet shown.
         */
        override fun invoke(): Boolean = !radiosLoaded
    }

    private inner class ProgressUpdater: Function0<Unit> {
        override fun invoke() {
            loadingProgressBar.progress = OnlineRadioManager.fetchProgress
            // On completion the lists are filled and the task removes itself, so
            // populateRadioLists runs once per fetch from this path.
            if (OnlineRadioManager.isFetchCompleted) {
                populateRadioLists()
                RepeatableTasks.removeTask(loadingProgressHandlerToken)
            }
        }
    }

    private class VotesComparator: Comparator<RadioStationV2> {
        override fun compare(left: RadioStationV2, right: RadioStationV2): Int {
            // Arguments are swapped to sort descending: votes 9 and 5 give compareValues(9, 5) >
            // 0, so the 9-vote station comes first.
            return compareValues(right.votes, left.votes)
        }
    }

}
