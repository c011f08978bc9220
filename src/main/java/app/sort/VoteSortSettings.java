/*
 * Holds the vote-based sort choice and enabled flag in static fields shared by every
 * VoteSortSettings instance and the static companion. The SortSettings methods expose the four
 * VoteSortOption values, the current choice and the flag. matchLabel maps a displayed label back
 * to an option. The flag has no initializer, so it starts false, unlike the album and artist
 * settings. The choice starts at VOTES.
 */
package app.sort;

import android.content.Context;

import com.zennerel.music_player.R;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Locale;

import java.util.Objects;

public final class VoteSortSettings implements SortSettings {
    public static final VoteSortCompanion companion = new VoteSortCompanion();
    private static VoteSortOption currentSort = VoteSortOption.VOTES;
    private static boolean enabled;

    public static final void setCurrentSort(VoteSortOption sortOption) {
        currentSort = sortOption;
    }

    public static final class VoteSortCompanion {
        private VoteSortCompanion() {
        }

        /**
         * Rejects null with a NullPointerException before storing. setCurrentSort and
         * setSortOption store their argument without that check.
         */
        public final void setSort(VoteSortOption sortOption) {
            Objects.requireNonNull(sortOption);
            VoteSortSettings.setCurrentSort(sortOption);
        }
    }

    public enum VoteSortOption implements SortOption {
        TITLE(R.string.sortByTitle),
        VOTES(R.string.sortByVotes),
        COUNTRY(R.string.sortByCountry),
        STREAM_QUALITY(R.string.sortBySteamQuality);

        private int labelResId;

        VoteSortOption(int labelResId) {
            this.labelResId = labelResId;
        }

        @Override // app.sort.SortOption
        public String getLabel(Context context) {
            return context.getString(this.labelResId);
        }

        // Maps a localized label back to its option, falling back to TITLE.
        public SortOption matchLabel(Context context, String label) {
            Locale locale = Locale.ROOT;
            String lowerLabel = label.toLowerCase(locale);
            String titleLabel = context.getString(R.string.sortByTitle).toLowerCase(locale);
            if (!lowerLabel.equals(titleLabel)) {
                String votesLabel = context.getString(R.string.sortByVotes).toLowerCase(locale);
                if (!lowerLabel.equals(votesLabel)) {
                    String countryLabel = context.getString(R.string.sortByCountry).toLowerCase(locale);
                    if (lowerLabel.equals(countryLabel)) {
                        return COUNTRY;
                    }
                    String streamQualityLabel = context.getString(R.string.sortBySteamQuality).toLowerCase(locale);
                    if (lowerLabel.equals(streamQualityLabel)) {
                        return STREAM_QUALITY;
                    }
                } else {
                    return VOTES;
                }
            }
            return TITLE;
        }
    }

    @Override // app.sort.SortSettings
    public List<VoteSortOption> getSortOptions() {
        return ArraysKt.toList(VoteSortOption.values());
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
        VoteSortSettings.enabled = enabled;
    }

    @Override // app.sort.SortSettings
    public void setSortOption(SortOption sortBy) {
        currentSort = (VoteSortOption) sortBy;
    }

    @Override // app.sort.SortSettings
    public SortOption findSortOption(Context context, String value) {
        return currentSort.matchLabel(context, value);
    }
}
