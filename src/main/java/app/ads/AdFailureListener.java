/*
 * Callback that receives a j20 value and a text message on failure.
 */
package app.ads;

import com.google.android.gms.internal.ads.j20;

public interface AdFailureListener {
    void onAdFailed(j20 ad, String message);
}
