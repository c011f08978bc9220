/*
 * Sort choice that can produce its display label from a Context.
 */
package app.sort;

import android.content.Context;

public interface SortOption {
    String getLabel(Context context);
}
