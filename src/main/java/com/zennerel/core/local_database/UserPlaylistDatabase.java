/*
 * Stores user-made playlists in an SQLite table "playlist", each row holding a row id, a name and
 * the track list serialized to JSON with the app's shared Gson instance. As with the played-track
 * store, the constructor opens one writable handle that every method uses until close().
 * createPlaylist inserts a row and reads it back as an object. updatePlaylist reads the stored
 * name, rewrites the row with that same name and the new JSON, then reads it back. playlistExists
 * matches by exact name, getAllPlaylists lists every row and deletePlaylist removes by row id;
 * most query failures are logged and give false, an empty list or a blank object.
 */
package com.zennerel.core.local_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zennerel.core.local_database.models.UserDefinedPlaylistObject;

import java.util.ArrayList;

import com.zennerel.common.Commons;
import com.zennerel.core.local_database.helpers.UserDefinedPlaylistMySQLiteHelper;

public final class UserPlaylistDatabase {

    private final String logTag;
    private final Context context;
    private UserDefinedPlaylistMySQLiteHelper dbHelper;
    /**
     * Shared open handle, null after close().
     */
    private SQLiteDatabase database;
    private final String[] columns;

    // constructor
    public UserPlaylistDatabase(Context context) {
        logTag = "UserPlaylistDataBase";
        // The order must match the indexes read in cursorToPlaylist: row id, name, JSON track
        // list.
        columns = new String[]{"_id", "some_name", "tracks_in_json"};
        this.context = context;
        dbHelper = new UserDefinedPlaylistMySQLiteHelper(this.context);
        // Opened eagerly so each method can use the database field directly.
        openDatabase();
    }

    // database open and close helpers
    private final void openDatabase() {
        // Reuses a still-open handle instead of asking the helper again.
        if (database != null && database.isOpen()) {
            return;
        }
        database = dbHelper.getWritableDatabase();
    }
    public final void close() {
        // Both references are nulled, so calling close() twice is harmless.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    // helper function to convert a cursor into a playlist object
    private final UserDefinedPlaylistObject cursorToPlaylist(Cursor cursor) {

        // Created before the null check, so a null cursor still yields an object that keeps its
        // default fields.
        UserDefinedPlaylistObject playlist = new UserDefinedPlaylistObject();

        if (cursor == null) {
            // return object
            return playlist;
        }

        // _id is read as a long and narrowed to int.
        playlist.setUserDefinedPlaylistId((int)cursor.getLong(0));
        playlist.setName(cursor.getString(1));
        // The raw JSON string is passed through without being parsed here.
        playlist.setListOfTracks(cursor.getString(2));

        return playlist;
    }

    // query to determine if a playlist with this name exists already
    public final boolean playlistExists(String playlistName) {
        Cursor cursor = null;

        try {
            // Exact name match with a bound parameter; when several rows share the name, only the
            // first is read.
            cursor = database.rawQuery(
                "SELECT * FROM playlist WHERE some_name = ?",
                new String[]{ playlistName }
            );
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        UserDefinedPlaylistObject foundPlaylist = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    foundPlaylist = cursorToPlaylist(cursor);
                } catch (CursorIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    cursor.close();
                    return false;
                }
            } else {
                // With no match, the cursor is closed and false is returned at once.
                cursor.close();
                return false;
            }
            cursor.close();
        }

        // A found row counts only when its id is above 0; a null cursor from a failed query also
        // leads to false.
        return (foundPlaylist != null) && (foundPlaylist.getUserDefinedPlaylistId() > 0);
    }

    // insert a new playlist entry
    public final UserDefinedPlaylistObject createPlaylist(
            String name,
            ArrayList listOfTracks
    ) {
        ContentValues values = new ContentValues();
        values.put("some_name", name);
        // The whole track list is stored as one JSON string in a single column.
        values.put("tracks_in_json", Commons.Companion.getGson().toJson(listOfTracks));

        Cursor cursor = null;
        try {
            long insertId = database.insert("playlist", null, values);
            // Reads the new row back by the id insert() returned, so the caller gets the stored id
            // and values.
            cursor = database.query("playlist", columns, "_id = " + insertId, null, null, null, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        UserDefinedPlaylistObject playlist = null;

        if (cursor != null) {
            cursor.moveToFirst();
            playlist = cursorToPlaylist(cursor);
            cursor.close();
        } else {
            // Reached only when the insert or read-back threw, giving a blank object instead of
            // null.
            playlist = new UserDefinedPlaylistObject();
        }

        return playlist;
    }

    // delete a playlist
    public final void deletePlaylist(UserDefinedPlaylistObject playlist) {
        // Only the row id is used; the name and tracks of the passed object play no part.
        long rowID = playlist.getUserDefinedPlaylistId();
        try {
            database.delete("playlist", "_id = " + rowID, null);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }
    }

    // get all playlists in object form
    public final ArrayList<UserDefinedPlaylistObject> getAllPlaylists() {
        ArrayList<UserDefinedPlaylistObject> playlists = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query("playlist", columns, null, null, null, null, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        if (cursor != null) {
            // On an empty table isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                UserDefinedPlaylistObject playlistObject = cursorToPlaylist(cursor);
                playlists.add(playlistObject);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return playlists;
    }

    // update track list associated with a user generated playlist
    public final UserDefinedPlaylistObject updatePlaylist(
            int userPlaylistId,
            ArrayList listOfTracks
    ) {
        Cursor cursor = null;

        try {
            // First read: fetches the stored row so its current name can be written back
            // unchanged.
            cursor = database.rawQuery(
                "SELECT * FROM playlist WHERE _id = ?",
                new String[]{ String.valueOf(userPlaylistId) }
            );
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        UserDefinedPlaylistObject playlist = null;

        if (cursor != null) {
            // No row (e.g. the playlist was deleted meanwhile) gives a blank object, as a failed
            // query does.
            playlist = cursor.moveToFirst() ? cursorToPlaylist(cursor) : new UserDefinedPlaylistObject();
            cursor.close();
        } else {
            playlist = new UserDefinedPlaylistObject();
        }

        // The id used for the update comes from the row that was read, not from the argument; with
        // no row it is whatever default a new object holds.
        int playlistID = playlist.getUserDefinedPlaylistId();
        String playlistName = playlist.getName();

        ContentValues values = new ContentValues();
        // The name is rewritten with its current value, so in effect only the JSON column changes.
        values.put("some_name", playlistName);
        values.put("tracks_in_json", Commons.Companion.getGson().toJson(listOfTracks));

        try {
            database.update("playlist", values, "_id = " + playlistID, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        // Second read, by the argument id, returns the row as it is stored after the update.
        cursor = null;
        try {
            cursor = database.rawQuery(
                "SELECT * FROM playlist WHERE _id = ?",
                new String[]{ String.valueOf(userPlaylistId) }
            );
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        playlist = null;

        if (cursor != null) {
            playlist = cursor.moveToFirst() ? cursorToPlaylist(cursor) : new UserDefinedPlaylistObject();
            cursor.close();
        } else {
            playlist = new UserDefinedPlaylistObject();
        }

        // The caller gets what the database now holds, not simply the list that was passed in.
        return playlist;
    }
}
