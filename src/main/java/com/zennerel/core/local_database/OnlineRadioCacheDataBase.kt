/*
 * Caches the list of online radio stations as one JSON string in SharedPreferences and keeps the
 * user's favorites when a fresh list arrives. mergeOnlineRadios reads the cached list, copies
 * favorite flags onto the new stations by URL, and then saves. saveOnlineRadios moves favorites to
 * the front before writing.
 */
package com.zennerel.core.local_database

import android.content.Context
import android.util.Log
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.google.gson.reflect.TypeToken
import com.zennerel.common.Commons
import java.lang.reflect.Type

class OnlineRadioCacheDataBase {

    private val tag = "OnlineRadioCacheDataBase"

    fun mergeOnlineRadios(context: Context, radioStations: ArrayList<RadioStationV2>) {
        val previousRadios: ArrayList<RadioStationV2> = getOnlineRadios(context)
        // Lists are compared element by element with equals; an equal list skips the rewrite
        // entirely.
        if (previousRadios == radioStations){
            // do nothing here
            Log.d(tag, "New radioStations and previousOnlineRadios are the same, dropping merge.")
            return
        }
        if (previousRadios.isNotEmpty()) {
            // transfer favorites
            val favorites: ArrayList<RadioStationV2> =
                previousRadios.filter { it.isInFavorites }.toCollection(ArrayList())
            for (favorite in favorites) {
                for (radio in radioStations) {
                    // Matching is by URL, and the flag is set on the new objects in place. A
                    // favorite whose URL is missing from the new list is dropped.
                    if (favorite.url == radio.url) radio.isInFavorites = true
                }
            }
        }
        saveOnlineRadios(context, radioStations)
    }


    fun saveOnlineRadios(context: Context, radioStations: ArrayList<RadioStationV2>) {
        // Sorts the caller's list in place. The sort is stable, so [A, B*, C] with B as the only
        // favorite becomes [B*, A, C].
        if (radioStations.size > 1) radioStations.sortWith(FavoritesFirstComparator())
        val prefs = context.getSharedPreferences("onlineRadios", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val stationObjectJson: String = Commons.gson.toJson(radioStations)
        editor.putString("showingAllRadios", stationObjectJson)
        editor.apply()
    }

    fun getOnlineRadios(context: Context?): ArrayList<RadioStationV2> {
        val prefs = context!!.getSharedPreferences("onlineRadios", Context.MODE_PRIVATE)
        val stationObjectJson = prefs.getString("showingAllRadios", null) ?: return arrayListOf()
        val listType: Type = object : TypeToken<java.util.ArrayList<RadioStationV2?>?>() {}.type
        return Commons.gson.fromJson(stationObjectJson, listType)
    }

    /**
     * Promotes favorite radio station to the top
     */
    class FavoritesFirstComparator : Comparator<RadioStationV2> {
        override fun compare(
            first: RadioStationV2,
            second: RadioStationV2
        ): Int {
            // Negating the flags turns favorites into false, and false sorts before true, so
            // favorites come first.
            return compareValues(!first.isInFavorites, !second.isInFavorites)
        }
    }
}
