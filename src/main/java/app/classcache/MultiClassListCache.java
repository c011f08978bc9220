package app.classcache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import o.a_2;
import w6.j_2;

/**
 * Same pooled-key lookup as MultiClassCache, but without a sentinel: a stored null list reads the
 * same as a miss.
 */
public class MultiClassListCache {

    private final AtomicReference keyPool = new AtomicReference();

    private final a_2 cache = new a_2();

    public List get(Class firstClass, Class secondClass, Class thirdClass) {
        j_2 key = (j_2) this.keyPool.getAndSet(null);
        if (key == null) {
            key = new j_2(firstClass, secondClass, thirdClass);
        } else {
            key.a(firstClass, secondClass, thirdClass);
        }

        List list;
        synchronized (this.cache) {
            list = (List) this.cache.get(key);
        }

        // Returned after lookup only; put always builds a new key because this one is mutated by
        // later gets.
        this.keyPool.set(key);
        return list;
    }

    public void put(Class firstClass, Class secondClass, Class thirdClass, List list) {
        synchronized (this.cache) {
            this.cache.put(new j_2(firstClass, secondClass, thirdClass), list);
        }
    }
}
