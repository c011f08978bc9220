/*
 * Callback interface whose one method receives each reported AdEvent.
 */
package app.ads;

public interface AdCallback {
    void onAdEvent(AdEvent event);
}
