// Stand-in for Google Mobile Ads' RewardedAd (no registry here serves the SDK). No ad is ever
// served: load always ends in onAdFailedToLoad, on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        LoadAdError noAd = new LoadAdError(3, "No ad: Mobile Ads is a stand-in here");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(noAd));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
