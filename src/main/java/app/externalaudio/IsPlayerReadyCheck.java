package app.externalaudio;

import app.mediabrowser.MediaBrowserManager;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Readiness condition for the deferred play. It is true once the media browser is connected.
 */
final class IsPlayerReadyCheck extends Lambda implements Function0 {
    public static final IsPlayerReadyCheck INSTANCE = new IsPlayerReadyCheck();

    IsPlayerReadyCheck() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        return MediaBrowserManager.Companion.isConnected();
    }
}
