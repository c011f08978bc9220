/*
 * Caches the load path found for a triple of classes so later requests skip rebuilding it. get
 * borrows one reusable key from keyPool, looks the triple up under the cache lock and hands the
 * key back. put stores under a fresh key, and a null path is stored as EMPTY_PATH, so a triple
 * known to have no path can be told apart from one never looked up.
 */
package app.classcache;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;

public class MultiClassCache {

    /**
     * Stands in for "no path exists": one decode path with an empty decoder list and a unit
     * transcoder, all typed on Object.
     */
    private static final LoadPath EMPTY_PATH;

    private final ArrayMap cache = new ArrayMap();
    
    /**
     * Holds at most one idle key; lookups borrow it instead of allocating a key per call.
     */
    private final AtomicReference keyPool = new AtomicReference();

    static {
        List emptyList = Collections.emptyList();
        DecodePath emptyDecodePath = new DecodePath(
                Object.class,
                Object.class,
                Object.class,
                emptyList,
                new UnitTranscoder(),
                null);

        EMPTY_PATH = new LoadPath(
                Object.class,
                Object.class,
                Object.class,
                Collections.singletonList(emptyDecodePath),
                null
        );
    }

    private MultiClassKey acquireKey(Class firstClass, Class secondClass, Class thirdClass) {
        // getAndSet(null) takes the key away from the pool, so two threads can never mutate the
        // same key; a thread that finds the pool empty allocates its own.
        MultiClassKey multiClassKey = (MultiClassKey) keyPool.getAndSet(null);
        if (multiClassKey == null) {
            multiClassKey = new MultiClassKey();
        }
        multiClassKey.set(firstClass, secondClass, thirdClass);
        return multiClassKey;
    }

    public LoadPath get(Class firstClass, Class secondClass, Class thirdClass) {
        MultiClassKey key = acquireKey(firstClass, secondClass, thirdClass);
        LoadPath loadPath;
        synchronized (cache) {
            loadPath = (LoadPath) cache.get(key);
        }
        // The key is returned only after the lookup, because the map reads its fields while
        // comparing.
        keyPool.set(key);
        return loadPath;
    }

    public boolean isEmptyPath(LoadPath loadPath) {
        // True only for a value that put stored for a null path, while get returns null for a
        // triple never put.
        return EMPTY_PATH.equals(loadPath);
    }

    public void put(Class firstClass, Class secondClass, Class thirdClass, LoadPath loadPath) {
        synchronized (cache) {
            // A new key is needed here because the pooled key is later overwritten with other
            // classes, which would corrupt the stored entry.
            cache.put(new MultiClassKey(firstClass, secondClass, thirdClass), loadPath == null ? EMPTY_PATH : loadPath);
        }
    }
}
