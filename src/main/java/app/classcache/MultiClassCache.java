package app.classcache;

import c6.i_2;
import c6.t_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import o.a_2;
import o6.g_2;
import w6.j_2;

/**
 * Maps a triple of classes to a path. A null path is stored as EMPTY_PATH, so a cached "no path"
 * can be told apart from a miss, which returns null.
 */
public class MultiClassCache {

    private static final t_2 EMPTY_PATH;

    private final a_2 cache = new a_2();
    
    private final AtomicReference keyPool = new AtomicReference();

    static {
        List emptyList = Collections.emptyList();
        i_2 emptyDecodePath = new i_2(
                Object.class,
                Object.class,
                Object.class,
                emptyList,
                new g_2(),
                null);

        EMPTY_PATH = new t_2(
                Object.class,
                Object.class,
                Object.class,
                Collections.singletonList(emptyDecodePath),
                null
        );
    }

    private j_2 acquireKey(Class firstClass, Class secondClass, Class thirdClass) {
        // One spare key is reused. getAndSet(null) hands it to a single thread, and any other
        // thread allocates its own.
        j_2 multiClassKey = (j_2) keyPool.getAndSet(null);
        if (multiClassKey == null) {
            multiClassKey = new j_2();
        }
        multiClassKey.a(firstClass, secondClass, thirdClass);
        return multiClassKey;
    }

    public t_2 get(Class firstClass, Class secondClass, Class thirdClass) {
        j_2 key = acquireKey(firstClass, secondClass, thirdClass);
        t_2 loadPath;
        synchronized (cache) {
            loadPath = (t_2) cache.get(key);
        }
        // The key is only used for lookup and never stored in the cache, so it can go back to the
        // pool.
        keyPool.set(key);
        return loadPath;
    }

    public boolean isEmptyPath(t_2 loadPath) {
        return EMPTY_PATH.equals(loadPath);
    }

    public void put(Class firstClass, Class secondClass, Class thirdClass, t_2 loadPath) {
        synchronized (cache) {
            // A fresh key is needed because the pooled key is mutated on every get.
            cache.put(new j_2(firstClass, secondClass, thirdClass), loadPath == null ? EMPTY_PATH : loadPath);
        }
    }
}
