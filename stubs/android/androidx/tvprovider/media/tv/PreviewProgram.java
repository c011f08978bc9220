/*
 * Stand-in for androidx.tvprovider.media.tv.PreviewProgram (library androidx.tvprovider, which no
 * registry here serves). Only the members this app calls: the Builder, toContentValues() for an
 * insert, and PROJECTION/fromCursor()/getId()/getChannelId() for a query of the platform TV
 * provider's preview programs table (the provider itself is the TV host's part).
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class PreviewProgram {

    // Column names of the platform preview programs table (android.media.tv.TvContract.PreviewPrograms).
    private static final String COLUMN_CHANNEL_ID = "channel_id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_SHORT_DESCRIPTION = "short_description";
    private static final String COLUMN_POSTER_ART_URI = "poster_art_uri";
    private static final String COLUMN_INTENT_URI = "intent_uri";
    private static final String COLUMN_INTERNAL_PROVIDER_ID = "internal_provider_id";
    private static final String COLUMN_WEIGHT = "weight";
    private static final String COLUMN_CONTENT_ID = "content_id";

    /** The columns that fromCursor reads. */
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            COLUMN_CHANNEL_ID,
            COLUMN_TYPE,
            COLUMN_TITLE,
            COLUMN_SHORT_DESCRIPTION,
            COLUMN_POSTER_ART_URI,
            COLUMN_INTENT_URI,
            COLUMN_INTERNAL_PROVIDER_ID,
            COLUMN_WEIGHT,
            COLUMN_CONTENT_ID,
    };

    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    /** The row id, or -1 for a program that was built and not read from the provider. */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    /** The id of the channel that holds the program, or -1 when unset. */
    public long getChannelId() {
        Long channelId = values.getAsLong(COLUMN_CHANNEL_ID);
        return channelId == null ? -1 : channelId;
    }

    /** The values to insert; fields left unset are left out. */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /** Reads the current row; columns missing from the query's projection stay unset. */
    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (String column : PROJECTION) {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(index));
                    break;
                default:
                    values.put(column, cursor.getString(index));
                    break;
            }
        }
        return new PreviewProgram(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setType(int type) {
            values.put(COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            values.put(COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            values.put(COLUMN_INTENT_URI,
                    intentUri == null ? null : intentUri.toString());
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(COLUMN_WEIGHT, weight);
            return this;
        }

        public Builder setContentId(String contentId) {
            values.put(COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
