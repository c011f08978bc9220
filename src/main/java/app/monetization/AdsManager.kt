/*
 * Gates and shows Mobile Ads SDK ads from shared companion state. initAds starts SDK
 * initialization on a background coroutine, and its completion callback sets adsInitialized, which
 * every show and increment call requires. updateAdsDisabledState recomputes adsDisabled from two
 * checks and is also called by BillingManager after a purchase, so later calls see the new state.
 * Interstitials are throttled by a counter that callers raise with incrementInterstitialCounter,
 * and showInterstitial loads an ad only once the counter reaches interstitialThreshold.
 * showRewardedAd loads a rewarded ad and, if that load fails, loads an interstitial in its place.
 */
package app.monetization

import android.app.Activity
import android.content.Context
import android.util.Log
import com.zennerel.common.Commons
import com.zennerel.core.local_database.LocalStorage
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

abstract class AdsManager {
    companion object {
        /**
         * Rewritten by updateAdsDisabledState; while true, every load and count path below returns
         * without effect.
         */
        private var adsDisabled = false

        private var rewardedTestUnitId = "ca-app-pub-3940256099942544/5224354917"
        private var interstitialTestUnitId = "ca-app-pub-3940256099942544/1033173712"
        var rewardedUnitId = "<REWARDED_AD_UNIT_ID>"
        var interstitialUnitId = "<INTERSTITIAL_AD_UNIT_ID>"
        /**
         * Empty until initAds copies the configured ids in; the load calls read these active ids,
         * not rewardedUnitId or interstitialUnitId directly.
         */
        var activeRewardedUnitId = ""
        var activeInterstitialUnitId = ""

        /**
         * With the default threshold of 15, the fifteenth increment makes the next
         * showInterstitial call load an ad, because 15 >= 15, and drops the counter back to 0.
         */
        var interstitialCounter = 0
        var interstitialThreshold = 15
        /**
         * Set only from the SDK initialization callback in initAds and cleared by resetCounter;
         * show and increment calls do nothing while it is false.
         */
        var adsInitialized = false

        private var adJob: Job? = null
        /**
         * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope, so
         * later launches still run.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        fun isAdsDisabled(): Boolean {
            return adsDisabled
        }

        /**
         * Counts only while ads are enabled and initialized, so calls made before initialization
         * never build up toward the threshold.
         */
        fun incrementInterstitialCounter(context: Context?) {
            if (!isAdsDisabled() && adsInitialized && context != null) {
                interstitialCounter++
            }
        }

        fun initAds(context: Context) {
            // Refreshes the disabled flag first, so a purchase or device check made since the last
            // call is honoured before any SDK work starts.
            updateAdsDisabledState(context)
            if (adsDisabled) return
            // Skips a second initialization; a call made while an earlier initialization is still
            // running sees the flag unset and launches again.
            if (AdsManager.adsInitialized) return
            adJob = scope.launch {
                try {
                    // The 15-second timeout covers this block; the SDK reports completion
                    // separately through the callback passed to initialize.
                    withTimeout(15000L) {
                        try {
                            activeRewardedUnitId = rewardedUnitId
                            activeInterstitialUnitId = interstitialUnitId
                            // MobileAds.initialize is called on the main thread, while the rest of
                            // the coroutine runs on the Default dispatcher.
                            withContext(Dispatchers.Main) {
                                MobileAds.initialize(context) { initializationStatus ->
                                    adsInitialized = true
                                    Log.d("Monetizing", "Ad-mob has been initiated.")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("Monetizing", "Ads stuff failed!", e)
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.e("Monetizing", "Ads stuff failed with timeout!", e)
                }
            }

        }

        fun showInterstitial(context: Context?) {
            if (!isAdsDisabled() && adsInitialized && context != null) {
                try {
                    // The counter is reset before the load starts, so a failed load still uses up
                    // this turn and counting restarts from zero.
                    if (interstitialCounter >= interstitialThreshold) {
                        interstitialCounter = 0
                        InterstitialAd.load(
                            context,
                            activeInterstitialUnitId,
                            AdRequest.Builder().build(),
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.d("Monetizing", "adError: $adError")
                                }

                                override fun onAdLoaded(recivedInterstitialAd: InterstitialAd) {
                                    // The context given to showInterstitial must be an Activity,
                                    // since it is cast here to show the ad.
                                    recivedInterstitialAd.show(context as Activity)
                                }
                            }
                        )
                    }
                } catch (e: Exception) {
                    // Catches exceptions thrown synchronously by the load call; load errors arrive
                    // in onAdFailedToLoad instead.
                    Log.e("Monetizing", "Ads stuff failed!", e)
                }
            }

        }

        fun showRewardedAd(context: Context) {
            // Unlike showInterstitial, no counter or threshold applies, so each call loads a fresh
            // ad; context must be an Activity for the cast below.
            if (!isAdsDisabled() && adsInitialized) {
                RewardedAd.load(
                    context as Activity,
                    activeRewardedUnitId,
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // A failed rewarded load falls back to loading an interstitial from
                            // the same unit showInterstitial uses, leaving interstitialCounter
                            // untouched.
                            InterstitialAd.load(
                                context,
                                activeInterstitialUnitId,
                                AdRequest.Builder().build(),
                                object : InterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(adError: LoadAdError) {
                                        Log.d("Monetizing", "adError: $adError")
                                    }

                                    override fun onAdLoaded(recivedInterstitialAd: InterstitialAd) {
                                        recivedInterstitialAd.show(context as Activity)
                                    }
                                }
                            )
                        }

                        override fun onAdLoaded(rewardedAd: RewardedAd) {
                            rewardedAd.show(context) {

                            }
                        }
                    }
                )

            }

        }

        /**
         * Clearing adsInitialized makes show and increment calls do nothing until initAds runs
         * again and its callback completes.
         */
        fun resetCounter() {
            interstitialCounter = 0
            AdsManager.adsInitialized = false
        }

        /**
         * Ads are disabled when either Commons.isTv or LocalStorage.isInAppPurchasedRemoveAds
         * returns true; since the flag is rewritten on each call, it can also switch back to
         * enabled.
         */
        fun updateAdsDisabledState(context: Context) {
            if (Commons.isTv(context) || LocalStorage.isInAppPurchasedRemoveAds(context)) {
                adsDisabled = true
                Log.d("Monetizing", "App running on TV device or user purchased removeAds, disabling ads!")
                return
            } else {
                adsDisabled = false
                return
            }
        }
    }
}
