/*
 * Contract for one group of sort choices: the list of options, the current option, an enabled
 * flag, and mapping from a label back to an option.
 */
package app.sort;

import android.content.Context;

import java.util.List;

public interface SortSettings {
    SortOption findSortOption(Context context, String value);

    List<? extends SortOption> getSortOptions();

    SortOption getSortOption();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setSortOption(SortOption sortBy);
}
