package app.webview.compat;

import m3.w_2;

public abstract class WebViewFeatures {
    /**
     * Returns whether the given feature is supported.
     *
     * @param feature the name of the feature to query.
     * @return {@code true} if the feature is supported, {@code false} otherwise.
     */
    public static boolean isFeatureSupported(String feature) {
        // The result comes entirely from w_2.b. This class adds no checks of its own.
        return w_2.b(feature);
    }
}
