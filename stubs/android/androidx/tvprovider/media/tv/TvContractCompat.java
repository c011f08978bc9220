/*
 * Stand-in for androidx.tvprovider.media.tv.TvContractCompat (library androidx.tvprovider, which no
 * registry here serves). Only the members this app calls; each one hands on to the platform's
 * android.media.tv.TvContract, whose content provider (the TV host's part) stores the rows.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    /** The URI of one preview program row. */
    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    /** Asks the TV host to show the channel on the home screen. */
    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    /** The channels table. */
    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;

        private Channels() {
        }
    }

    /** The preview programs table. */
    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() {
        }
    }
}
