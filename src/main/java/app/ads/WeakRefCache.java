/*
 * Shared static WeakHashMap; an entry disappears once its key is no longer strongly referenced.
 */
package app.ads;

import java.util.WeakHashMap;

public abstract class WeakRefCache {
    public static final WeakHashMap cache = new WeakHashMap<>();
}
