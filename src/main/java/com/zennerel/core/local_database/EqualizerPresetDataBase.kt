/*
 * Persists equalizer state in two private SharedPreferences files. The selected preset index is
 * stored as an int, and the whole list of custom presets is stored as one JSON string through the
 * shared Gson instance. Saving replaces the stored list, so adding one preset means writing the
 * complete list again.
 */
package com.zennerel.core.local_database

import android.content.Context
import com.zennerel.model.CustomEqualizerPreset
import com.google.gson.reflect.TypeToken
import com.zennerel.common.Commons
import java.lang.reflect.Type

class EqualizerPresetDataBase {

    // PresetPosition
    fun loadPresetPosition(context: Context?): Int {
        val prefs =
            context!!.getSharedPreferences("EqualizerPreset", Context.MODE_PRIVATE)
        // Returns 0 when no position has been saved yet.
        return prefs.getInt("preset_position", 0)

    }

    fun savePresetPosition(context: Context, preset: Int) {
        val prefs =
            context.getSharedPreferences("EqualizerPreset", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("preset_position", preset)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    // CustomEqualizer Presets
    fun saveCustomEqualizerPresets(context: Context, customEqualizerPresets: ArrayList<CustomEqualizerPreset>) {
        val prefs =
            context.getSharedPreferences("CustomEqualizerPreset", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val presetObjectJson: String = Commons.gson.toJson(customEqualizerPresets)
        editor.putString("preset_object", presetObjectJson)
        editor.apply()
    }

     fun loadCustomEqualizerPresets(context: Context): ArrayList<CustomEqualizerPreset> {
        val prefs =
            context.getSharedPreferences("CustomEqualizerPreset", Context.MODE_PRIVATE)
        // When no JSON is stored, an empty list is returned instead of null.
        val presetObjectJson = prefs.getString("preset_object", null) ?: return arrayListOf()
        // The TypeToken keeps the generic element type, so Gson builds CustomEqualizerPreset
        // objects rather than plain maps.
        val listType: Type = object : TypeToken<ArrayList<CustomEqualizerPreset?>?>() {}.type
        return Commons.gson.fromJson(presetObjectJson, listType)
    }
}
