/*
 * Load error policy for ExoPlayer media sources: every load type asks for at least three retries,
 * each retry waits 10000 ms, and no fallback is ever chosen.
 */
package app.externalaudio;

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class LoadErrorPolicy implements LoadErrorHandlingPolicy {
    @Override
    public int getMinimumLoadableRetryCount(int loadType) {
        return 3;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return 10000L;
    }

    @Override
    public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        // No fallback: a failed load is only retried.
        return null;
    }

    LoadErrorPolicy() {
    }
}
