/*
 * Keeps a handful of app-wide flags and values in SharedPreferences, each in its own preferences
 * file named after its key. Each getter and setter opens that file on every call. Getters return a
 * fixed default when nothing is stored, and setters write with apply(). The setup dialog data is
 * the one structured value: it is stored as JSON through the shared Gson instance and read back
 * the same way.
 */
package com.zennerel.core.local_database

import android.content.Context
import app.setup.dialog.AppSetupDialogData
import com.google.gson.reflect.TypeToken
import com.zennerel.common.Commons
import java.lang.reflect.Type

/**
 * This class handles saving and loading data from shared preferences.
 */
abstract class LocalStorage  {
    /**
     * Callers use these functions without an instance, since the class itself is abstract.
     */
    companion object {

        fun getAppSetupDialogData(context: Context): AppSetupDialogData? {
            val prefs =
                context.getSharedPreferences("AppSetupDialogData", Context.MODE_PRIVATE)
            // Reads the key that setAppSetupDialogData writes. The same key string also appears
            // for equalizer presets, but in a different preferences file, so the two do not clash.
            val dataJson = prefs.getString("preset_object", null)
            val type: Type = object : TypeToken<AppSetupDialogData>() {}.type
            // When nothing is stored, dataJson is null, and Gson returns null for null input, so
            // the caller gets null.
            return Commons.gson.fromJson(dataJson, type)
        }

        fun isAppSetupDialogWasDone(context: Context): Boolean {
            val prefs =
                context.getSharedPreferences("appSetupDialogWasDone", Context.MODE_PRIVATE)
            // Defaults to false, so setup counts as not done on a fresh install.
            return prefs.getBoolean("appSetupDialogWasDone", false)
        }

        fun getBackgroundName(context: Context): String? {
            val prefs =
                context.getSharedPreferences("backgroundName", Context.MODE_PRIVATE)
            // Returns null when no background has been chosen.
            return prefs.getString("backgroundName", null)
        }

        fun isCrossFadeEnabled(context: Context): Boolean {
            val prefs =
                context.getSharedPreferences("crossFadeEnabled", Context.MODE_PRIVATE)
            // Cross-fade counts as on until false is saved.
            return prefs.getBoolean("crossFadeEnabled", true)
        }

        fun isInAppPurchasedRemoveAds(context: Context): Boolean {
            val prefs =
                context.getSharedPreferences("inAppPurchasedRemoveAds", Context.MODE_PRIVATE)
            // Defaults to false until a purchase is recorded through setInAppPurchasedRemoveAds.
            return prefs.getBoolean("inAppPurchasedRemoveAds", false)
        }

        fun isShowRecordingDialog(context: Context): Boolean {
            val prefs =
                context.getSharedPreferences("showRecordingDialog", Context.MODE_PRIVATE)
            // The recording dialog is shown by default until false is saved.
            return prefs.getBoolean("showRecordingDialog", true)
        }

        fun setAppSetupDialogData(context: Context, value: AppSetupDialogData?) {
            val prefs =
                context.getSharedPreferences("AppSetupDialogData", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Gson writes a null value as the JSON text null, which getAppSetupDialogData reads
            // back as null.
            val dataJson: String = Commons.gson.toJson(value)
            editor.putString("preset_object", dataJson)
            editor.apply()
        }

        fun setAppSetupDialogWasDone(context: Context, value: Boolean) {
            val prefs =
                context.getSharedPreferences("appSetupDialogWasDone", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("appSetupDialogWasDone", value)
            editor.apply()
        }

        fun setBackgroundName(context: Context, value: String) {
            val prefs =
                context.getSharedPreferences("backgroundName", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("backgroundName", value)
            editor.apply()
        }

        fun setCrossFadeEnabled(context: Context, value: Boolean) {
            val prefs =
                context.getSharedPreferences("crossFadeEnabled", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("crossFadeEnabled", value)
            editor.apply()
        }

        fun setInAppPurchasedRemoveAds(context: Context, value: Boolean) {
            val prefs = context.getSharedPreferences("inAppPurchasedRemoveAds", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("inAppPurchasedRemoveAds", value)
            editor.apply()
        }

        fun setShowRecordingDialog(context: Context, value: Boolean) {
            val prefs = context.getSharedPreferences("showRecordingDialog", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("showRecordingDialog", value)
            editor.apply()
        }
    }
}
