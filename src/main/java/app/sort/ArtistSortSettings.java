/*
 * Holds the artist sort choice and enabled flag in static fields shared by every
 * ArtistSortSettings instance and the static companion. The SortSettings methods expose the four
 * ArtistSortOption values, the current choice and the flag. A displayed label is turned back into
 * an option by matchLabel. State starts at ARTIST with the flag enabled.
 */
package app.sort;

import android.content.Context;

import com.zennerel.music_player.R;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Locale;

import java.util.Objects;

public final class ArtistSortSettings implements SortSettings {
    public static final ArtistSortCompanion companion = new ArtistSortCompanion();
    private static ArtistSortOption currentSort = ArtistSortOption.ARTIST;
    private static boolean enabled = true;

    public static final void setCurrentSort(ArtistSortOption sortOption) {
        currentSort = sortOption;
    }

    public static final class ArtistSortCompanion {
        private ArtistSortCompanion() {
        }

        /**
         * Rejects null with a NullPointerException before storing. setCurrentSort and
         * setSortOption store their argument without that check.
         */
        public final void setSort(ArtistSortOption sortOption) {
            Objects.requireNonNull(sortOption);
            ArtistSortSettings.setCurrentSort(sortOption);
        }
    }

    public enum ArtistSortOption implements SortOption {
        TITLE(R.string.sortByTitle),
        ARTIST(R.string.sortByArtist),
        DURATION(R.string.sortByDuration),
        BITRATE(R.string.sortByBitrate);

        private int labelResId;

        ArtistSortOption(int labelResId) {
            this.labelResId = labelResId;
        }

        @Override // app.sort.SortOption
        public String getLabel(Context context) {
            return context.getString(this.labelResId);
        }

        // Maps a localized label back to its option, falling back to ARTIST.
        public SortOption matchLabel(Context context, String label) {
            Locale locale = Locale.ROOT;
            String lowerLabel = label.toLowerCase(locale);
            String titleLabel = context.getString(R.string.sortByTitle).toLowerCase(locale);
            if (lowerLabel.equals(titleLabel)) {
                return TITLE;
            }
            String artistLabel = context.getString(R.string.sortByArtist).toLowerCase(locale);
            if (!lowerLabel.equals(artistLabel)) {
                String durationLabel = context.getString(R.string.sortByDuration).toLowerCase(locale);
                if (lowerLabel.equals(durationLabel)) {
                    return DURATION;
                }
                String bitrateLabel = context.getString(R.string.sortByBitrate).toLowerCase(locale);
                if (lowerLabel.equals(bitrateLabel)) {
                    return BITRATE;
                }
            }
            return ARTIST;
        }
    }

    @Override // app.sort.SortSettings
    public List<ArtistSortOption> getSortOptions() {
        return ArraysKt.toList(ArtistSortOption.values());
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
        ArtistSortSettings.enabled = enabled;
    }

    @Override // app.sort.SortSettings
    public void setSortOption(SortOption sortBy) {
        currentSort = (ArtistSortOption) sortBy;
    }

    @Override // app.sort.SortSettings
    public SortOption findSortOption(Context context, String value) {
        return currentSort.matchLabel(context, value);
    }
}
