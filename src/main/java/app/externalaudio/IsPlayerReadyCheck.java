package app.externalaudio;

import app.mediabrowser.MediaBrowserManager;
import tc.a_2;
import uc.m_2;

/**
 * Readiness condition for the deferred play. It is true once the media browser is connected.
 */
final class IsPlayerReadyCheck extends m_2 implements a_2 {
    public static final IsPlayerReadyCheck INSTANCE = new IsPlayerReadyCheck();

    IsPlayerReadyCheck() {
        super(0);
    }

    @Override
    public final Boolean c() {
        return MediaBrowserManager.sharedState.isConnected();
    }
}
