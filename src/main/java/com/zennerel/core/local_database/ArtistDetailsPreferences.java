/*
 * Persists one on/off integer flag in a private SharedPreferences file so it survives restarts;
 * reads fall back to 1 until a value has been written.
 */
package com.zennerel.core.local_database;

import android.content.Context;
import android.content.SharedPreferences;

public final class ArtistDetailsPreferences {

    public final void setIsItOn(Context context, int onOrOff) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences("ArtistDetailsPuller", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isItOn", onOrOff);
        // apply() writes to disk in the background, but a later read in the same process already
        // sees the new value.
        editor.apply();
    }

    public final int getIsItOn(Context context) {
        SharedPreferences preferences =
            context.getSharedPreferences("ArtistDetailsPuller", Context.MODE_PRIVATE);
        return preferences.getInt("isItOn", 1);
    }
}
