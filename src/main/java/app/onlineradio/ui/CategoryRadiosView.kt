/*
 * Shows the radio stations of one category in a grid, sorted by the vote sort settings, and keeps
 * the playing station highlighted. showRadios sets the title and back button, sorts the list,
 * builds the adapter and the layout, then starts watching playback. Watching is an immediate check
 * plus a repeating task under this instance's handlerKey, which re-highlights while a stream URL
 * exists and MediaPlayerState.shouldUpdateRadioStationListUI is set. Highlighting runs through the
 * grid's message queue, redraws the old and new rows, stores the row in the shared playingPosition
 * and clears the flag. release clears that position, detaches the adapter and removes the task.
 */
package app.onlineradio.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.music_player.R
import app.onlineradio.ui2.OnlineRadioInCategoryAdapter
import com.zennerel.common.misc.ElementSizeManager
import app.menu.MenuControls
import app.sort.SortSettings
import app.sort.VoteSortSettings
import misatec.RepeatableTasks
import com.zennerel.common.animation.Animations
import java.util.ArrayList
import java.util.Comparator
import java.util.UUID

class CategoryRadiosView(private var context: Context, private var category: String, private var categoryRadiosGridView: RecyclerView, private var categoryRadiosName: TextView, private var categoryRadiosBackButton: ImageButton) {
    private val logTag = "OnlineRadiosInCategoryUI"
    private val sortOptions = VoteSortSettings()
    /**
     * The random UUID suffix gives each instance its own task key, so release removes only this
     * view's repeating check.
     */
    private val handlerKey = "radioStationHandler-${UUID.randomUUID()}"

    /**
     * Companion state is shared by all instances and outlives any one view, so a new view starts
     * with the position the last one left unless release ran.
     */
    companion object {
        // Position of the station currently highlighted as playing
        var playingPosition: Int? = null
            private set
    }

    fun showRadios(radioListToRender: ArrayList<RadioStationV2>) {
        categoryRadiosName.text = category
        categoryRadiosBackButton.setOnClickListener {
            onBackClicked()
        }

        // sortRadios sorts the passed list in place and returns that same object, so the caller's
        // list is reordered as well.
        val sortedList = sortRadios(radioListToRender, sortOptions)
        setupRadioGrid(sortedList)
        observePlayingStation()
    }
    private fun setupRadioGrid(list: ArrayList<RadioStationV2>) {
        ElementSizeManager.resetListViewElementsPerScrollSize()
        Animations().alphaAnimation(
            0,
            1,
            700,
            categoryRadiosGridView
        )

        val radioAdapter = OnlineRadioInCategoryAdapter(context, list)

        // Portrait gives two columns and landscape three; any other orientation value leaves the
        // grid's current layout manager untouched.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            categoryRadiosGridView.layoutManager = GridLayoutManager(context, 2)
        } else if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            categoryRadiosGridView.layoutManager = GridLayoutManager(context, 3)
        }

        categoryRadiosGridView.setHasFixedSize(true)
        // With no item animator, the notifyItemChanged calls in highlightPlayingStation rebind
        // rows without change animations.
        categoryRadiosGridView.itemAnimator = null
        categoryRadiosGridView.adapter = radioAdapter
    }
    private fun onBackClicked() {
        Animations().alphaAnimation(
            0,
            1,
            350,
            categoryRadiosBackButton
        )

        // The menu switch waits 250 ms, so it happens while the 350 ms fade on the back button is
        // still running.
        Handler(Looper.getMainLooper()).postDelayed({
            openOnlineRadioMenu()
        }, 250)
    }
    private fun openOnlineRadioMenu() {
        MenuControls.handleMenuItemClick(context, R.id.onlineRadioMenu, true)
    }
    private fun observePlayingStation() {
        // The flag is set just before it is tested, so the first update depends only on whether
        // the current track has a stream URL.
        MediaPlayerState.shouldUpdateRadioStationListUI = true

        if (MediaPlayerState.currentTrack?.streamUrl != null &&
            MediaPlayerState.shouldUpdateRadioStationListUI) {

            scheduleListUpdate(MediaPlayerState.currentTrack?.title, "initialUpdate")
        }

        // Re-highlight the playing station whenever a stream is playing and an update was requested
        RepeatableTasks.enqueue(
            RepeatableTasks.TaskManager.TaskToExecute(
                handlerKey,
                ShouldUpdateStreamCheck
            ) {
                // Each run posts a highlight; because highlightPlayingStation clears the flag, the
                // check stays false until something else sets it again.
                scheduleListUpdate(MediaPlayerState.currentTrack?.title, "shouldUpdateRadioStationListUI")
            }
        )
    }
    /**
     * Reads only the global MediaPlayerState, using the same condition as the first check in
     * observePlayingStation, so it needs no reference to this view.
     */
    private object ShouldUpdateStreamCheck: () -> Boolean {
        override fun invoke(): Boolean {
            return MediaPlayerState.currentTrack?.streamUrl != null &&
                    MediaPlayerState.shouldUpdateRadioStationListUI
        }

    }
    fun release() {
        playingPosition = null
        if (categoryRadiosGridView.adapter != null) {
            categoryRadiosGridView.adapter = null
        }
        // Without this the task keeps posting to a grid whose adapter is now null, and
        // highlightPlayingStation then returns at once.
        RepeatableTasks.removeTask(handlerKey)
    }
    /**
     * Enabled settings sort ascending and disabled settings descending; for example, VOTES with
     * isEnabled false turns votes 5, 12, 8 into 12, 8, 5. Lists of size 0 or 1 and unmatched
     * options come back unsorted, and each branch reassigns the option it has just matched,
     * leaving it unchanged.
     */
    private fun sortRadios(list: ArrayList<RadioStationV2>, sortSettings: SortSettings): ArrayList<RadioStationV2> {
        when (sortSettings.sortOption) {
            VoteSortSettings.VoteSortOption.TITLE -> {
                sortSettings.sortOption = VoteSortSettings.VoteSortOption.TITLE
                if(sortSettings.isEnabled) {
                    if (list.size in 0..1) return list
                    list.sortWith(NameAscComparator())
                } else {
                    if (list.size in 0..1) return list
                    list.sortWith(NameDescComparator())
                }
            }
            VoteSortSettings.VoteSortOption.VOTES -> {
                sortSettings.sortOption = VoteSortSettings.VoteSortOption.VOTES
                if(sortSettings.isEnabled) {
                    if (list.size in 0..1) return list
                    list.sortWith(VotesAscComparator())
                } else {
                    if (list.size in 0..1) return list
                    list.sortWith(VotesDescComparator())
                }
            }
            VoteSortSettings.VoteSortOption.COUNTRY -> {
                sortSettings.sortOption = VoteSortSettings.VoteSortOption.COUNTRY
                if(sortSettings.isEnabled) {
                    if (list.size in 0..1) return list
                    list.sortWith(CountryAscComparator())
                } else {
                    if (list.size in 0..1) return list
                    list.sortWith(CountryDescComparator())
                }
            }
            VoteSortSettings.VoteSortOption.STREAM_QUALITY -> {
                sortSettings.sortOption = VoteSortSettings.VoteSortOption.STREAM_QUALITY
                if(sortSettings.isEnabled) {
                    if (list.size in 0..1) return list
                    list.sortWith(BitrateAscComparator())
                } else {
                    if (list.size in 0..1) return list
                    list.sortWith(BitrateDescComparator())
                }
            }
            else -> return list
        }
        return list
    }
    /**
     * Posting defers the highlight until the grid processes its queue, so a call made right after
     * the adapter is set runs once the view can take notifyItemChanged.
     */
    private fun scheduleListUpdate(stationName: String?, source: String) {
        categoryRadiosGridView.post {
            highlightPlayingStation(source, stationName)
        }
    }
    private fun highlightPlayingStation(source: String, stationName: String?) {
        Log.d(logTag, "updateListViewToPlayingRadioStation-source: $source")
        if (categoryRadiosGridView.adapter == null) return

        // The cast requires the grid to hold an OnlineRadioInCategoryAdapter; positions come from
        // its filtered list, and the first station whose name equals the title wins, with -1 when
        // none match.
        val index = (categoryRadiosGridView.adapter as OnlineRadioInCategoryAdapter).getFilteredList().indexOfFirst {
            it.name == stationName
        }

        if (index >= 0) {
            // Example: with playingPosition 2 and the station found at 5, rows 2 and 5 are
            // redrawn, 5 is stored and the grid scrolls there after 100 ms; if it is found at 2
            // again, nothing is redrawn or scrolled.
            if (playingPosition == null || index != playingPosition) {
                playingPosition?.let {
                    categoryRadiosGridView.adapter?.notifyItemChanged(it)
                }

                categoryRadiosGridView.adapter?.notifyItemChanged(index)
                playingPosition = index

                categoryRadiosGridView.postDelayed({
                    categoryRadiosGridView.scrollToPosition(index)
                }, 100)
            }
        }

        // The flag is cleared even when no station matched, so the repeating check stops firing
        // until the flag is set again.
        MediaPlayerState.shouldUpdateRadioStationListUI = false
    }
    /**
     * compareValues places a null before any non-null value, so ascending comparators list
     * stations with a missing field first.
     */
    class NameAscComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(first.name, second.name)
        }
    }
    class VotesAscComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(first.votes, second.votes)
        }
    }
    class CountryAscComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(first.country, second.country)
        }
    }
    class BitrateAscComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(first.bitrate, second.bitrate)
        }
    }
    /**
     * Descending comparators swap the arguments, which also moves null fields to the end.
     */
    class NameDescComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(second.name, first.name)
        }
    }
    class VotesDescComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(second.votes, first.votes)
        }
    }
    class CountryDescComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(second.country, first.country)
        }
    }
    class BitrateDescComparator: Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(second.bitrate, first.bitrate)
        }

    }
}
