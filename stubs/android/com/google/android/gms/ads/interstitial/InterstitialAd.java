// Stand-in for Google Mobile Ads' InterstitialAd (no registry here serves the SDK). No ad is ever
// served: load always ends in onAdFailedToLoad, on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        LoadAdError noAd = new LoadAdError(3, "No ad: Mobile Ads is a stand-in here");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(noAd));
    }

    public abstract void show(Activity activity);
}
