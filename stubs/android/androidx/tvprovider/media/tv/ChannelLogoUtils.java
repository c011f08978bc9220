/*
 * Stand-in for androidx.tvprovider.media.tv.ChannelLogoUtils (library androidx.tvprovider, which no
 * registry here serves). Only storeChannelLogo, which this app calls: it writes the bitmap as a PNG
 * to the channel's logo URI of the platform TV provider (the TV host's part).
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.OutputStream;

public final class ChannelLogoUtils {

    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {
    }

    /**
     * @return true when the logo was written, false when the bitmap is null or the provider refused
     * the write
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null) {
            return false;
        }
        try (OutputStream out = context.getContentResolver()
                .openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (out == null) {
                return false;
            }
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.d(TAG, "Failed to store the logo of channel " + channelId, e);
            return false;
        }
    }
}
