/*
 * Maps a triple of classes to a list under a lock. Lookups reuse one pooled key to avoid
 * allocating, while put stores a new key that is never changed afterwards.
 */
package app.classcache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;
import com.bumptech.glide.util.MultiClassKey;

public class MultiClassListCache {

    private final AtomicReference keyPool = new AtomicReference();

    private final ArrayMap cache = new ArrayMap();

    public List get(Class firstClass, Class secondClass, Class thirdClass) {
        // Taking the key with getAndSet(null) keeps concurrent callers from sharing it; a caller
        // finding the pool empty builds its own.
        MultiClassKey key = (MultiClassKey) this.keyPool.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey(firstClass, secondClass, thirdClass);
        } else {
            key.set(firstClass, secondClass, thirdClass);
        }

        List list;
        synchronized (this.cache) {
            list = (List) this.cache.get(key);
        }

        // Only after the read is done may the key go back for reuse; get returns null for a triple
        // never put.
        this.keyPool.set(key);
        return list;
    }

    public void put(Class firstClass, Class secondClass, Class thirdClass, List list) {
        synchronized (this.cache) {
            this.cache.put(new MultiClassKey(firstClass, secondClass, thirdClass), list);
        }
    }
}
