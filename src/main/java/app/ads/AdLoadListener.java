/*
 * Callback that receives a j20 value once loading completes, with no message.
 */
package app.ads;

import com.google.android.gms.internal.ads.j20;

public interface AdLoadListener {
    void onAdLoaded(j20 ad);
}
