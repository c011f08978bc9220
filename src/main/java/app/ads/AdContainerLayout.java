/*
 * Final RelativeLayout subclass that offers only the Context constructor, so instances are created
 * in code.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public final class AdContainerLayout extends RelativeLayout {
    public AdContainerLayout(Context context) {
        super(context);
    }
}
