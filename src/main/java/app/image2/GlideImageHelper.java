package app.image2;

import android.content.Context;

import com.bumptech.glide.i_2;

public abstract class GlideImageHelper {
    /**
     * Does nothing unless a subclass overrides it.
     */
    public void prepareImage(Context context, com.bumptech.glide.c_2 glideSetup, i_2 glideSettings) {
    }
}
