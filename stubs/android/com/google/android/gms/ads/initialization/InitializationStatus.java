// Stand-in for Google Mobile Ads' InitializationStatus (no registry here serves the SDK); the app
// reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
