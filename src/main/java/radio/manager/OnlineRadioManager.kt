/*
 * Fetches online radio stations for a country code, drops ignored URLs, sorts the rest by votes
 * and formats their tags. The result goes into a shared list and is merged into a local cache
 * database. All state lives in the companion object, so every instance shares it.
 * fetchingInProgress blocks overlapping fetches, and initiallyFetched blocks any new fetch after
 * the first non-empty result until reset() clears it. updateRadiosAsync runs the fetch on an IO
 * scope, while initFetchRadios runs it in the caller's coroutine. loadCachedRadios refills the
 * list from the database instead.
 */
package radio.manager

import android.content.Context
import android.util.Log
import app.format.TrackFormatter
import app.radio.api.OnlineRadiosApi
import app.sort.VoteSortSettings
import app.sort.VoteSortSettings.VoteSortOption
import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Random

class OnlineRadioManager(val context: Context) {

    private val tag = "OnlineRadioManagerV2"

    private val radioFetcher = OnlineRadiosApi()
    private val cacheDatabase = OnlineRadioCacheDataBase()

    companion object {
        private var fetchingInProgress = false
        private var fetchCompleted = false
        private var initiallyFetched = false
        // Public progress value. It is set to 30 before the request, 50 after it, 100 on success,
        // and back to 0 by reset().
        var fetchProgress = 0

        private var fetchJob: Job? = null
        // Because of the SupervisorJob, a failed fetch does not cancel the scope, so later
        // launches still run.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        var cachedRadios: ArrayList<RadioStationV2> = ArrayList()

        // Picks a uniformly random station, or null while the list is empty.
        val randomRadio: RadioStationV2?
            get() = if (cachedRadios.size > 0) cachedRadios[Random().nextInt(cachedRadios.size)] else null
        val isFetchCompleted: Boolean
            get() = fetchCompleted

        // Cancels any running job and clears the list and every flag, so the next update or init
        // call fetches again.
        fun reset() {
            if (fetchJob != null) {
                fetchJob!!.cancel()
                fetchJob = null
            }
            cachedRadios.clear()
            setFetchCompleted(false)
            setFetchingInProgress(false)
            initiallyFetched = false
            fetchProgress = 0
        }

        fun setFetchCompleted(completed: Boolean) {
            fetchCompleted = completed
        }

        fun setFetchingInProgress(inProgress: Boolean) {
            fetchingInProgress = inProgress
        }
    }

    fun updateRadiosAsync(countryCode: String) {
        Log.d(tag, "asyncUpdateFetchRadios-isFetchingInProgress: $fetchingInProgress")
        Log.d(tag, "asyncUpdateFetchRadios-initiallyFetchedRadios: $initiallyFetched")
        if (!fetchingInProgress && !initiallyFetched) {
            fetchCompleted = false
            fetchJob = scope.launch {
                val fetchedRadios = fetchAndFilterRadios(countryCode)
                // An empty result leaves the cached list and initiallyFetched unchanged, so a
                // later call retries.
                if (fetchedRadios.isEmpty()) return@launch
                cachedRadios = fetchedRadios
                cacheDatabase.mergeOnlineRadios(context, cachedRadios)
                initiallyFetched = true
            }
       }
    }

    /**
     * Replaces the shared list with the database contents. It returns false when there are none.
     */
    fun loadCachedRadios(): Boolean {
        cachedRadios = cacheDatabase.getOnlineRadios(context)
        if (cachedRadios.size > 1) {
            cachedRadios.sortWith(FavoritesFirstComparator())
        }
        return cachedRadios.isNotEmpty()
    }

    fun cancelFetching() {
        if (fetchJob != null) {
            fetchJob!!.cancel()
            fetchJob = null
        }
    }

    /**
     * Returns false only when it is skipped by the flags. It returns true even when nothing was
     * fetched. Request exceptions propagate to the caller.
     */
    suspend fun initFetchRadios(countryCode: String): Boolean {
        Log.d(tag, "suspendInitFetchRadios-isFetchingInProgress: $fetchingInProgress")
        Log.d(tag, "suspendInitFetchRadios-initiallyFetchedRadios: $initiallyFetched")
        if (fetchingInProgress || initiallyFetched) {
            Log.d(tag, "Fetching is in progress or initial fetching was already done!")
            return false
        }
        fetchCompleted = false
        val fetchedRadios = fetchAndFilterRadios(countryCode)
        if (fetchedRadios.isEmpty()) return true
        cachedRadios = fetchedRadios
        cacheDatabase.mergeOnlineRadios(context, fetchedRadios)
        initiallyFetched = true
        return true
    }

    private suspend fun fetchAndFilterRadios(countryCode: String): ArrayList<RadioStationV2> {
        // The second guard also returns an empty list. Both callers treat that the same as
        // "nothing fetched".
        if (fetchingInProgress) return ArrayList()
        fetchingInProgress = true
        fetchProgress = 30
        // A request that throws or is cancelled clears the flag too, so later calls fetch again.
        val fetchedRadios = try {
            ArrayList(radioFetcher.getRadios(context, countryCode))
        } catch (e: Throwable) {
            fetchingInProgress = false
            throw e
        }
        fetchProgress = 50
        // Drop stations whose URL is on the list of known non-working radios
        val iterator = ArrayList<RadioStationV2>(fetchedRadios).iterator()
        while (iterator.hasNext()) {
            val station = iterator.next()
            for (ignoredUrl in OnlineRadioConst.IGNORE_NOT_WORKING_RADIOS) {
                if (ignoredUrl == station.url) {
                    fetchedRadios.remove(station)
                }
            }
        }
        // Records the vote order as the current sort, matching the sort applied below.
        VoteSortSettings.setCurrentSort(VoteSortOption.VOTES)
        if (fetchedRadios.size > 1) {
            fetchedRadios.sortWith(VotesComparator())
        }
        for (fetchedRadio in fetchedRadios) {
            fetchedRadio.tags = TrackFormatter.formatTags(context, "", fetchedRadio.tags)
        }
        fetchProgress = 100
        // Flags are cleared here on success and in the catch block on failure, so
        // fetchingInProgress never stays set after a return or throw.
        fetchCompleted = true
        fetchingInProgress = false
        Log.d(tag, "Final fetched radios size: " + fetchedRadios.size)
        return fetchedRadios
    }

    /**
     * Ascending by votes, so stations with votes 10, 3 and 7 come out as 3, 7, 10.
     */
    class VotesComparator : Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(first.votes, second.votes)
        }
    }

    /**
     * compareValues orders false before true. Negating the flags therefore puts favorites first,
     * and the stable sort keeps database order within each group.
     */
    class FavoritesFirstComparator : Comparator<RadioStationV2> {
        override fun compare(first: RadioStationV2, second: RadioStationV2): Int {
            return compareValues(!first.isInFavorites, !second.isInFavorites)
        }
    }
}
