/*
 * FrameLayout subclass for native ad content that keeps the image scale type a caller sets.
 */
package app.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import adapi.NativeMediaContent;

public class NativeAdView extends FrameLayout {
    /**
     * Null until setImageScaleType is called; it then holds the last value passed.
     */
    private ImageView.ScaleType imageScaleType;

    public NativeAdView(Context context) {
        super(context);
    }


    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageScaleType = scaleType;
    }


    public void setMediaContent(NativeMediaContent mediaContent) {
    }
}
