/*
 * Scheduling an id again first takes its earlier runnable out of the map and passes it to
 * executor.b, then registers the new one; cancel does the same removal without a replacement. When
 * the new runnable runs, it logs the id and hands the spec to the dispatcher.
 */
package app.scheduling;

import java.util.HashMap;
import java.util.Map;

import n3.j_2;
import n3.p_2;
import app.scheduling.b_2;

/**
 * Class that schedules work that has an initial delay, keeping one pending runnable per work id.
 */

public class DelayedTaskScheduler {

    static final String TAG = j_2.f("DelayedWorkTracker");

    final b_2 dispatcher;
    private final p_2 executor;
    /**
     * Keyed by workSpec.a, the same id that cancel receives; a plain HashMap with no locking of
     * its own.
     */
    private final Map pendingRunnables;

    public DelayedTaskScheduler(b_2 dispatcher, p_2 backgroundExecutor) {
        this.dispatcher = dispatcher;
        this.executor = backgroundExecutor;
        this.pendingRunnables = new HashMap();
    }

    public void schedule(final v3.p_2 workSpec) {
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpec.a);
        if(runnable != null) {
            executor.b(runnable);
        }
        Runnable workRunnable = new Runnable() {
            @Override
            public void run() {
                j_2.c().a(TAG, String.format("Scheduling work %s", workSpec.a));
                dispatcher.a(workSpec);
            }
        };
        pendingRunnables.put(workSpec.a, workRunnable);
        // Example: if workSpec.a() returns now + 5000, the runnable is given to executor.a with a
        // delay of 5000 ms.
        long delay = workSpec.a() - System.currentTimeMillis();
        executor.a(delay, workRunnable);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpecId);
        if(runnable != null) {
            executor.b(runnable);
        }
    }
}
