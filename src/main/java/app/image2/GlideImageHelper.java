/*
 * Base class for Glide setup hooks; prepareImage does nothing unless a subclass overrides it.
 */
package app.image2;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class GlideImageHelper {
    public void prepareImage(Context context, Glide glide, Registry registry) {
    }
}
