/*
 * Holds the album sort choice and its enabled flag in static fields. Every AlbumSortSettings
 * instance and the static companion therefore read and write the same state. The SortSettings
 * methods expose the three AlbumSortOption values, the current choice and the flag. They also map
 * a displayed label back to an option through matchLabel. State starts at ALBUM_NAME with the flag
 * enabled.
 */
package app.sort;

import android.content.Context;

import com.zennerel.music_player.R;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Locale;

import java.util.Objects;

public final class AlbumSortSettings implements SortSettings {
    public static final AlbumSortCompanion companion = new AlbumSortCompanion();
    private static AlbumSortOption currentSort = AlbumSortOption.ALBUM_NAME;
    private static boolean enabled = true;

    public static final void setCurrentSort(AlbumSortOption sortOption) {
        currentSort = sortOption;
    }

    public static final class AlbumSortCompanion {
        private AlbumSortCompanion() {
        }

        /**
         * Rejects null with a NullPointerException before storing. setCurrentSort and
         * setSortOption store their argument without that check.
         */
        public final void setSort(AlbumSortOption sortOption) {
            Objects.requireNonNull(sortOption);
            AlbumSortSettings.setCurrentSort(sortOption);
        }
    }

    public enum AlbumSortOption implements SortOption {
        ALBUM_NAME(R.string.sortByAlbumName),
        DURATION(R.string.sortByDuration),
        TRACKS_COUNT(R.string.sortByTrackCounts);

        private int labelResId;

        AlbumSortOption(int labelResId) {
            this.labelResId = labelResId;
        }

        @Override // app.sort.SortOption
        public String getLabel(Context context) {
            return context.getString(this.labelResId);
        }

        // Maps a localized label back to its option, falling back to ALBUM_NAME.
        public SortOption matchLabel(Context context, String label) {
            Locale locale = Locale.ROOT;
            String lowerLabel = label.toLowerCase(locale);
            String albumNameLabel = context.getString(R.string.sortByAlbumName).toLowerCase(locale);
            if (!lowerLabel.equals(albumNameLabel)) {
                String durationLabel = context.getString(R.string.sortByDuration).toLowerCase(locale);
                if (lowerLabel.equals(durationLabel)) {
                    return DURATION;
                }
                String trackCountsLabel = context.getString(R.string.sortByTrackCounts).toLowerCase(locale);
                if (lowerLabel.equals(trackCountsLabel)) {
                    return TRACKS_COUNT;
                }
            }
            return ALBUM_NAME;
        }
    }

    @Override // app.sort.SortSettings
    public List<AlbumSortOption> getSortOptions() {
        return ArraysKt.toList(AlbumSortOption.values());
    }

    @Override // app.sort.SortSettings
    public SortOption getSortOption() {
        return currentSort;
    }

    @Override // app.sort.SortSettings
    public boolean isEnabled() {
        return enabled;
    }

    @Override // app.sort.SortSettings
    public void setEnabled(boolean enabled) {
        AlbumSortSettings.enabled = enabled;
    }

    @Override // app.sort.SortSettings
    public void setSortOption(SortOption sortBy) {
        currentSort = (AlbumSortOption) sortBy;
    }

    @Override // app.sort.SortSettings
    public SortOption findSortOption(Context context, String value) {
        return currentSort.matchLabel(context, value);
    }
}
