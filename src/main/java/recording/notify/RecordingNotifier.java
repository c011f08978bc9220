package recording.notify;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.n_2;

import com.zennerel.music_player.R;

import helpers.AnimationHelper;

import java.io.File;

import app.notification.NotificationChannelFactory;
import app.notification.NotificationChannels;

import uc.g_2;
import uc.k_2;

public final class RecordingNotifier {
    private static final int NEW_RECORDED_VIDEO_ID = 668;
    private final Context context;
    private final String tag = "NotificationBuilder";

    public static final Companion companion = new Companion(null);

    public RecordingNotifier(Context context) {
        k_2.e(context, "context");
        this.context = context;
    }

    private final void createChannel(String channelId) {
        // Notification channels exist only from API 26; on older versions the notification is
        // posted without creating one.
        if (Build.VERSION.SDK_INT >= 26) {
            String appname = context.getString(R.string.app_name);
            k_2.d(appname, "getString(...)");

            NotificationChannels.init();
            NotificationChannel channel = NotificationChannelFactory.createChannel(channelId,
                    appname, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("musicholeplayer-record");
            channel.setShowBadge(false);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            k_2.b(notificationManager);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * No scan callback is passed, so completion is never observed here.
     */
    public final void scanMediaFile(File file) {
        k_2.e(file, "file");
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    }

    public final void showRecordedVideoNotification(File file) {
        // The channel id depends only on package and app name, so every call reuses one channel;
        // creating an existing channel again is accepted by the platform.
        String channelID = context.getPackageName() + "-" + context.getString(R.string.app_name)
                + "-record";
        createChannel(channelID);
        androidx.core.app.k_2.e_2 notificationBuilder = new androidx.core.app.k_2.e_2(context, channelID);
        notificationBuilder.u(android.R.drawable.ic_menu_save);
        notificationBuilder.j(context.getString(R.string.recordingResults));
        notificationBuilder.w(new androidx.core.app.k_2.c_2());
        notificationBuilder.f(true);
        notificationBuilder.l(1);
        notificationBuilder.s(2);
        // Opens the recorded video in a viewer
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // A null file is tolerated; the intent then carries no data or type.
        if (file != null) {
            String path = file.getPath();
            intent.setDataAndType(Uri.parse(path), "video/*");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                AnimationHelper.INSTANCE.getPendingIntentFlags());
        notificationBuilder.i(pendingIntent);

        n_2 notificationManagerCompat = n_2.b(context);
        k_2.d(notificationManagerCompat, "from(...)");
        // Without POST_NOTIFICATIONS the notification is only logged and dropped, although the
        // channel was already created above.
        if (androidx.core.content.a_2.a(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "No permission to post showRecordedVideoNotification update!");
        } else {
            // The fixed id means each new recording replaces the previous notification instead of
            // adding another.
            notificationManagerCompat.d(
                    NEW_RECORDED_VIDEO_ID, notificationBuilder.c());
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 defaultConstructorMarker) {
            this();
        }
    }
}
