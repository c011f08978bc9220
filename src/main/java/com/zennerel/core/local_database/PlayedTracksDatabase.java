/*
 * Keeps a play counter per track in an SQLite table "tracks", whose rows hold a row id, a track id
 * and a count. The constructor opens one writable handle, and every method uses it until close()
 * releases it; after that, calls hit a null handle and only log. addPlayedTrack looks the track up
 * by its track id and either raises the stored count or inserts a first row with count 1, while
 * getPlayCount and getAllTracks read the same rows back. IllegalStateException and
 * NullPointerException from database calls are logged rather than thrown, so a failed lookup gives
 * null, an empty list or "0".
 */
package com.zennerel.core.local_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zennerel.core.local_database.models.PlayedTrackObject;
import com.zennerel.model.Track;

import java.util.ArrayList;
import java.util.List;

import com.zennerel.core.local_database.helpers.PlayedTrackMySQLiteHelper;

public final class PlayedTracksDatabase {

    private final String logTag;
    private final Context context;
    private PlayedTrackMySQLiteHelper dbHelper;
    /**
     * Shared open handle; it is null after close(), so later calls end in the NullPointerException
     * catches.
     */
    private SQLiteDatabase database;
    /**
     * Projection for the insert read-back and getAllTracks, in the order row id, track id, play
     * count.
     */
    private final String[] columns;

    // constructor
    public PlayedTracksDatabase(Context context) {
        logTag = "PlayedTracksDataBase";
        columns = new String[]{"_id", "track_id", "playcounts"};
        this.context = context;
        dbHelper = new PlayedTrackMySQLiteHelper(this.context);
        // Opened eagerly so that every method can use the database field directly.
        openDatabase();
    }

    // database open and close helpers
    private final void openDatabase() {
        // Reuses a handle that is still open instead of asking the helper for another.
        if (database != null && database.isOpen()) {
            return;
        }
        database = dbHelper.getWritableDatabase();
    }
    public final void close() {
        // Both references are nulled, so a second close() does nothing.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    // helper function to convert a cursor into a played track object
    private final PlayedTrackObject cursorToPlayedTrack(Cursor cursor) {

        // Reads each column as text and parses it, so indexes 0, 1 and 2 must hold row id, track
        // id and count; a non-numeric value throws NumberFormatException.
        return new PlayedTrackObject(
            Integer.parseInt(cursor.getString(0)),
            Integer.parseInt(cursor.getString(1)),
            Integer.parseInt(cursor.getString(2))
        );
    }

    // query the played track entry of a track, null if it has none
    private final PlayedTrackObject queryPlayedTrack(int trackID) {
        Cursor cursor = null;

        try {
            // Bound parameter; when there is no match the cursor is empty and null is returned.
            cursor = database.rawQuery(
                "SELECT * FROM tracks WHERE track_id = ?",
                new String[]{String.valueOf(trackID)}
            );
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while querying track database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        PlayedTrackObject playedTrackObject = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    playedTrackObject = cursorToPlayedTrack(cursor);
                } catch (CursorIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // Closed whenever a cursor was obtained, whether or not a row matched.
            cursor.close();
        }

        return playedTrackObject;
    }

    // insert played track entry
    private final void insertTrack(int trackID, int timesPlayed) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackID);
        values.put("playcounts", timesPlayed);

        Cursor cursor = null;
        try {
            // insert() returns the new row id, or -1 if the insert failed.
            long insertId = database.insert("tracks", null, values);
            cursor = database.query("tracks", columns, "_id = " + insertId, null, null, null, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    // update played track entry
    private final void updateTrack(int trackID, int timesPlayed) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackID);
        values.put("playcounts", timesPlayed);

        try {
            // Matches on track id rather than row id, so every row with that track id receives the
            // new count.
            database.update("tracks", values, "track_id = " + trackID, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while inserting track into database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }
    }


    // add a played track
    public final void addPlayedTrack(Track track) {

        if (track == null) {
            Log.d(logTag, "Failed to add tack to local played database as track is null!");
            return;
        }

        // Track ids are narrowed from long to int, so an id beyond int range wraps to a different
        // value.
        int trackID = (int)track.getId();

        PlayedTrackObject playedTrack = queryPlayedTrack(trackID);

        // Example: a track with count 3 is rewritten with 4, and a track with no row gets a new
        // row with count 1.
        if (playedTrack != null) {
            // update
            int timesPlayed = playedTrack.getTimesPlayed();

            updateTrack(playedTrack.getTrackId(), timesPlayed+1);
        } else {
            // insert
            insertTrack(trackID, 1);
        }

    }

    // delete a track
    public final void deleteTrack(PlayedTrackObject track) {
        // Deletes by row id (_id), not by track id.
        long rowID = track.getId();
        try {
            database.delete("tracks", "_id = " + rowID, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while querying track database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }
    }

    // get all tracks
    public final ArrayList<PlayedTrackObject> getAllTracks() {
        ArrayList<PlayedTrackObject> tracks = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query("tracks", columns, null, null, null, null, null);
        }
        catch (IllegalStateException exception) {
            Log.d(logTag, "error while querying track database!", exception);
        }
        catch (NullPointerException exception) {
            Log.d(logTag, "database seems to be null!", exception);
        }

        if (cursor != null) {
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                PlayedTrackObject playedTrack = cursorToPlayedTrack(cursor);
                tracks.add(playedTrack);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return tracks;
    }

    public final String getPlayCount(int trackID) {
        PlayedTrackObject playedTrack = queryPlayedTrack(trackID);

        // Returned as text; "0" when the track has no row or the lookup failed.
        String playCount = "0";

        if (playedTrack != null) {
            playCount = String.valueOf(playedTrack.getTimesPlayed());
        }

        return playCount;
    }
}
