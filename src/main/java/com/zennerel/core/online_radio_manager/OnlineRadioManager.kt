/*
 * Builds one process-wide list of online radio stations. getAllRadios fetches stations genre by
 * genre, appends fixed custom stations, marks those stored as favourites in the local cache,
 * shuffles the list, then moves favourites to the front. The list and the flags live in the
 * companion object, so every instance and getRandomRadioStation share them. While a fetch is
 * running or the list is filled, later calls only re-sort; onDestroy resets everything so the next
 * call fetches again.
 */
package com.zennerel.core.online_radio_manager

import android.content.Context
import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.online_radio_manager.api.OnlineRadiosAPI
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStation
import java.util.Collections
import java.util.Random

class OnlineRadioManager(var context: Context) {

    private val tag = "OnlineRadioManager"
    private var onlineRadioAPI: OnlineRadiosAPI = OnlineRadiosAPI()
    private var onlineRadioCacheDataBase = OnlineRadioCacheDataBase()

    companion object{
        var onlineRadios = ArrayList<RadioStation>()
        private var shouldInterruptPullingRadios = false
        var isFetchingInProgress = false
        // Picks a uniformly random index, and returns null when the shared list is empty, for
        // example before any fetch has finished.
        fun getRandomRadioStation(): RadioStation? {
            return if (onlineRadios.size > 0) {
                val randomIndex = Random().nextInt(onlineRadios.size)
                val station = onlineRadios[randomIndex]
                station
            } else null
        }

        /**
         * Call when in on destroy in your activity
         */
        fun onDestroy() {
            onlineRadios.clear()
            shouldInterruptPullingRadios = false
            isFetchingInProgress = false
        }
    }

    suspend fun getAllRadios(): Boolean {
        //check if already fetched
        if (onlineRadios.isNotEmpty() || isFetchingInProgress) {
            // Returns false when nothing new was fetched. If another call is mid-fetch, this sort
            // runs on a list that is still being filled.
            sortRadiosByFavorite()
            return false
        }
        isFetchingInProgress = true
        onlineRadios.clear()
        // A fetch that throws or is cancelled leaves no partial list and clears the flag, so the
        // next call fetches again.
        try {
            fetchRadiosByGenre()
        } catch (e: Throwable) {
            onlineRadios.clear()
            isFetchingInProgress = false
            throw e
        }
        // Custom stations skip the duplicate check used for fetched ones, so a custom station
        // equal to a fetched one appears twice.
        addCustomOnlineRadios()
        // Runs before the shuffle, so the flags set here decide the final order.
        markFavoriteRadios()

        //shuffle list
        Collections.shuffle(onlineRadios)
        isFetchingInProgress = false
        sortRadiosByFavorite()
        return true
    }

    private suspend fun fetchRadiosByGenre() {
        for (genre in OnlineRadioConst.STATIONS_GENRES) {
            if (shouldInterruptPullingRadios) {
                onDestroy()
                return
            }
            val radioStations = onlineRadioAPI.fetchOnlineRadiosWithTag(context,genre)
            for (radioStation in radioStations) {
                // contains uses RadioStation.equals and scans the whole list, which removes
                // duplicates that appear under several genres.
                if (!onlineRadios.contains(radioStation)) {
                    onlineRadios.add(radioStation)
                }
            }
        }
    }

    private fun addCustomOnlineRadios() {
        onlineRadios.addAll(OnlineRadioConst.customOnlineRadios)
    }

    private fun markFavoriteRadios() {
        // Matches by name only, and each cached entry is compared with every list entry; a cached
        // entry can set a favourite flag but never clears one.
        val cashedStations = onlineRadioCacheDataBase.getOnlineRadios(context)
        for (cashedStation in cashedStations) {
            for (onlineRadio in onlineRadios) {
                if (cashedStation.name == onlineRadio.name) {
                    if (cashedStation.isInFavorites) {
                        onlineRadio.isInFavorites = true
                    }
                }
            }
        }
    }

    //Sort online radios and brings the checked ones at TOP
    private fun sortRadiosByFavorite() {
        if (onlineRadios.size > 1) {
            // sortBy is stable and false sorts before true, so favourites come first and keep
            // their shuffled order. For example, [A, B*, C, D*] becomes [B*, D*, A, C].
            onlineRadios.sortBy { it.isInFavorites.not() }
        }
    }

}
