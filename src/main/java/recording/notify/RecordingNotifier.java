/*
 * Tells the system about a finished recording. scanMediaFile passes the file path to
 * MediaScannerConnection. showRecordedVideoNotification makes sure the channel exists, then builds
 * a high-priority, auto-cancelling notification whose tap opens the file as video through a
 * FileProvider URI. Posting is skipped, with only a log line, when POST_NOTIFICATIONS is not
 * granted.
 */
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

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zennerel.music_player.R;

import com.zennerel.common.Commons;

import java.io.File;

public final class RecordingNotifier {
    /**
     * A fixed id, so each new notification replaces the previous one.
     */
    private static final int NEW_RECORDED_VIDEO_ID = 668;
    private final Context context;
    private final String tag = "NotificationBuilder";

    public RecordingNotifier(Context context) {
        this.context = context;
    }

    private final void createChannel(String channelId) {
        // Channels exist only from API 26; creating one with an existing id again is allowed, so
        // this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appname = context.getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel(channelId,
                    appname, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("musicholeplayer-record");
            channel.setShowBadge(false);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final void scanMediaFile(File file) {
        // No MIME types and no callback, so the scanner works out the type itself and completion
        // is not reported.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    }

    public final void showRecordedVideoNotification(File file) {
        // A package "p" with app name "A" gives the channel id "p-A-record".
        String channelID = context.getPackageName() + "-" + context.getString(R.string.app_name)
                + "-record";
        createChannel(channelID);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID);
        notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_save);
        notificationBuilder.setContentText(context.getString(R.string.recordingResults));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Opens the recorded video in a viewer, through the app's file provider (a viewer can't
        // read the app's own folders by path)
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // A null file leaves the intent with an action but no data.
        if (file != null) {
            // The authority must match a FileProvider declared by the package, and the file must
            // sit under one of its configured paths, or this call throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, "video/*");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 0 is the same on every call, so the flag from Commons decides how a new
        // intent relates to one already pending.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Commons.Companion.getFlagUpdateCurrent());
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "No permission to post showRecordedVideoNotification update!");
        } else {
            notificationManagerCompat.notify(
                    NEW_RECORDED_VIDEO_ID, notificationBuilder.build());
        }
    }
}
