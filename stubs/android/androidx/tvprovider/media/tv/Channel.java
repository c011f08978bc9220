/*
 * Stand-in for androidx.tvprovider.media.tv.Channel (library androidx.tvprovider, which no registry
 * here serves). Only the members this app calls: the Builder (type, display name, description, app
 * link), toContentValues() for an insert, and fromCursor()/getId()/getDisplayName() for a query of
 * the platform TV provider's channels table (the provider itself is the TV host's part).
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Channel {

    private final long id;
    private final String type;
    private final String displayName;
    private final String description;
    private final Uri appLinkIntentUri;

    private Channel(long id, String type, String displayName, String description, Uri appLinkIntentUri) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.appLinkIntentUri = appLinkIntentUri;
    }

    /** The row id, or -1 for a channel that was built and not read from the provider. */
    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The values to insert; fields left unset are left out. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (id != -1) {
            values.put(BaseColumns._ID, id);
        }
        if (type != null) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
        }
        if (displayName != null) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
        }
        if (description != null) {
            values.put(TvContract.Channels.COLUMN_DESCRIPTION, description);
        }
        if (appLinkIntentUri != null) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri.toString());
        }
        return values;
    }

    /** Reads the current row; columns missing from the query's projection stay unset. */
    public static Channel fromCursor(Cursor cursor) {
        long id = -1;
        int index = cursor.getColumnIndex(BaseColumns._ID);
        if (index >= 0 && !cursor.isNull(index)) {
            id = cursor.getLong(index);
        }
        String link = string(cursor, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI);
        return new Channel(
                id,
                string(cursor, TvContract.Channels.COLUMN_TYPE),
                string(cursor, TvContract.Channels.COLUMN_DISPLAY_NAME),
                string(cursor, TvContract.Channels.COLUMN_DESCRIPTION),
                link == null ? null : Uri.parse(link));
    }

    static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    public static final class Builder {
        private String type;
        private String displayName;
        private String description;
        private Uri appLinkIntentUri;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            this.appLinkIntentUri = appLinkIntentUri;
            return this;
        }

        public Channel build() {
            return new Channel(-1, type, displayName, description, appLinkIntentUri);
        }
    }
}
