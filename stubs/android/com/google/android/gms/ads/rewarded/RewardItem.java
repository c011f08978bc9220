// Stand-in for Google Mobile Ads' RewardItem (no registry here serves the SDK); the app reads
// nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
