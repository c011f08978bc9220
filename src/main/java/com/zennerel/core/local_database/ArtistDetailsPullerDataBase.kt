/*
 * Keeps one integer setting in the ArtistDetailsPuller shared preferences under the key isItOn;
 * the setter saves it asynchronously through apply, and the getter returns 1 when nothing is
 * stored.
 */
package com.zennerel.core.local_database

import android.content.Context
import android.content.SharedPreferences

class ArtistDetailsPullerDataBase {

    fun setArtistDetailsPuller(context: Context, value: Int) {
        val mPrefs: SharedPreferences = context.getSharedPreferences("ArtistDetailsPuller", 0)
        val editor: SharedPreferences.Editor = mPrefs.edit()
        editor.putInt("isItOn", value)
        editor.apply()
    }

    fun getArtistDetailsPuller(context: Context?): Int {
        val mPrefs: SharedPreferences = context!!.getSharedPreferences("ArtistDetailsPuller", 0)
        return mPrefs.getInt("isItOn", 1)
    }
}
