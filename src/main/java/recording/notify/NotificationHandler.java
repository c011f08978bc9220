package recording.notify;

import android.content.Context;

import java.io.File;

import uc.k_2;

public final class NotificationHandler {
    private Context context;
    private final RecordingNotifier notifier;
    private final String tag = "NotificationHandler";

    public NotificationHandler(Context context) {
        k_2.e(context, "context");
        this.context = context;
        this.notifier = new RecordingNotifier(this.context);
    }

    /**
     * The scan is started before the notification is posted; it runs asynchronously and may finish
     * later.
     */
    public final void notifyRecordingSaved(File file) {
        k_2.e(file, "file");
        notifier.scanMediaFile(file);
        notifier.showRecordedVideoNotification(file);
    }
}
