/*
 * Abstract description of a native ad image: its drawable, source Uri, scale, width and height,
 * all supplied by subclasses.
 */
package app.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAdImage {
    public abstract Drawable getDrawable();

    public abstract double getScale();

    public abstract Uri getUri();

    public abstract int getWidth();

    public abstract int getHeight();
}
