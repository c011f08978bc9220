/*
 * Persists the recommendation list as one JSON string under the key "content" in the private
 * SharedPreferences file "recommendationContent". Each save overwrites the previous list. Reading
 * parses the string back with Gson and returns an empty list when nothing has been saved.
 */
package com.zennerel.core.tv_recomendations

import android.content.Context
import android.content.SharedPreferences
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import com.zennerel.common.Commons

class RecommendationCacheDatabase {

    private val tag = "RecommendationCacheDatabase"

    fun saveRecommendations(context: Context, radioStations: ArrayList<RadioStationV2>) {
        val sharedPref: SharedPreferences = context.getSharedPreferences(
            "recommendationContent",
            Context.MODE_PRIVATE
        )

        val editor: SharedPreferences.Editor = sharedPref.edit()
        val stringJson = Commons.gson.toJson(radioStations)
        editor.putString("content", stringJson)
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply()
    }

    /*
        Get your onlineRadioRecommendations
     */
    fun getRecommendations(context: Context?): ArrayList<RadioStationV2> {
        val sharedPref: SharedPreferences = context!!.getSharedPreferences(
            "recommendationContent", Context.MODE_PRIVATE
        )

        val stringJson: String = sharedPref.getString("content", null) ?: return ArrayList()
        // The TypeToken keeps the generic element type, which erasure would otherwise lose, so
        // Gson builds RadioStationV2 objects.
        val listType: Type = object : TypeToken<ArrayList<RadioStationV2>>() {}.type

        return Commons.gson.fromJson<ArrayList<RadioStationV2>>(stringJson, listType)
    }
}
