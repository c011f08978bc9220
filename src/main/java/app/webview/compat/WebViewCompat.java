package app.webview.compat;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import app.webview.compat.a_2;

import m3.g_2;
import m3.w_2;
import m3.x_2;
import m3.y_2;
import m3.z_2;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Static helpers that reach WebView features through the support library boundary.
 */

public abstract class WebViewCompat {

    private static final Uri WILDCARD_URI = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    /**
     * Passes the name, the origin rules and the callback to the provider of the given WebView.
     *
     * @throws RuntimeException the exception from {@code w_2.a()} if the feature is not supported
     */
    public static void addDocumentStartJavaScript(
            WebView webview,
            String jsAndToken,
            Set firstPartyOriginRules,
            WebViewCallback ruleMatchCallback) {
        // The feature check comes first, so an unsupported provider raises the exception from
        // w_2.a() and no adapter is created.
        if (!w_2.U.d()) {
            throw w_2.a();
        }
        y_2 adapter =
                getProviderAdapter(webview);

        // Every rule must be a String, otherwise toArray throws ArrayStoreException.
        adapter.a(
                jsAndToken, (String[]) firstPartyOriginRules.toArray(new String[0]), ruleMatchCallback);
    }

    private static WebViewProviderBoundaryInterface
    createWebViewProvider(WebView webView) {

        return getFactory().createWebView(webView);
    }

    /**
     * Returns the package info of the loaded WebView implementation.
     *
     * @return the package info, or null if the reflective lookup fails on older systems.
     */
    public static PackageInfo getCurrentWebViewPackage() {
        // From API 26 the lookup goes through g_2.a(). Below that, the hidden WebViewFactory is
        // queried by reflection, and any reflective failure returns null instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return g_2
                    .a();

        try {
            return getLoadedPackageInfoReflective();
        } catch (ClassNotFoundException | IllegalAccessException
                 | InvocationTargetException | NoSuchMethodException e) {
            return null;
        }
    }

    private static z_2 getFactory() {
        return x_2.c();
    }

    private static PackageInfo
    getLoadedPackageInfoReflective()
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> cl = Class.forName("android.webkit.WebViewFactory");
        Method method = cl.getMethod("getLoadedPackageInfo");
        // getLoadedPackageInfo is static, so it is invoked with a null receiver.
        return (PackageInfo) method.invoke(null);
    }

    private static y_2 getProviderAdapter(
            WebView webView) {
        // Each call creates a fresh provider through the factory and wraps it in a new y_2.
        // Nothing here is cached.
        return new y_2(createWebViewProvider(webView));
    }

    /**
     * Queries whether multi-process mode is enabled.
     *
     * @return the multi-process state reported by the provider statics
     * @throws RuntimeException the exception from {@code w_2.a()} if the feature is not supported
     */
    public static boolean isMultiProcessEnabled() {
        // Checked before the factory is reached, so an unsupported feature throws without touching
        // the provider statics.
        if (!w_2.R.d()) {
            throw w_2.a();
        }
        return getFactory().getStatics().isMultiProcessEnabled();
    }

    /**
     * Passes the given name to the provider of the given WebView.
     *
     * @param directoryName the name handed to the provider.
     * @throws RuntimeException the exception from {@code w_2.a()} if the feature is not supported
     */
    public static void setProfile(
            WebView webview, String directoryName) {
        if (!w_2.b("MULTI_PROFILE")) {
            throw w_2.a();
        }
        y_2 adapter =
                getProviderAdapter(webview);

        adapter.b(directoryName);
    }

    /**
     * Passes the pre-raster flag to the provider of the given WebView.
     *
     * @param webview the WebView instance to set preRaster state on.
     * @param enabled whether pre-raster should be enabled.
     * @throws RuntimeException the exception from {@code w_2.a()} if the feature is not supported
     */
    public static void setOffscreenPreRasterEnabled(
            WebView webview, boolean enabled) {
        if (!w_2.f0.d()) {
            throw w_2.a();
        }
        y_2 adapter =
                getProviderAdapter(webview);
        adapter.c(enabled);
    }


    public WebViewCompat() {
    }

    public interface WebViewCallback {

        void onEvent(WebView view, TypedPayload reply, Uri sourceOrigin,
                     boolean isMainFrame, a_2 rule);
    }
}
