/*
 * Passes a saved recording to RecordingNotifier, first to the media scanner and then into a
 * notification that opens it.
 */
package recording.notify;

import android.content.Context;

import java.io.File;

public final class NotificationHandler {
    private Context context;
    private final RecordingNotifier notifier;
    private final String tag = "NotificationHandler";

    public NotificationHandler(Context context) {
        this.context = context;
        this.notifier = new RecordingNotifier(this.context);
    }

    public final void notifyRecordingSaved(File file) {
        notifier.scanMediaFile(file);
        notifier.showRecordedVideoNotification(file);
    }
}
