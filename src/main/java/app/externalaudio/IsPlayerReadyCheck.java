package app.externalaudio;

import app.mediabrowser.MediaBrowserManager;
import kotlin.jvm.functions.Function0;

/**
 * Readiness condition for the queued play task: true once the media browser is connected.
 */
final class IsPlayerReadyCheck implements Function0 {
    public static final IsPlayerReadyCheck INSTANCE = new IsPlayerReadyCheck();

    IsPlayerReadyCheck() {
    }

    @Override
    public final Boolean invoke() {
        return MediaBrowserManager.Companion.isConnected();
    }
}
