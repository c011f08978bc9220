/*
 * Counts how often each track has been played, in a SQLite table named tracks keyed by track_id.
 * The object must be invoked with a context first: that stores the context, builds the helper and
 * opens the shared writable database that the other methods reach through !!, so calls after
 * closeDB throw until it is invoked again. addTrackToPlayedDatabase reads the existing row and
 * either raises its count by one or inserts a row with count 1. Reads map rows to
 * PlayedTrackObject values through one mapper that parses all three columns as integers.
 */
package com.zennerel.core.local_database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.zennerel.activities.R
import com.zennerel.core.local_database.helpers.PlayedTrackMySQLiteHelper
import com.zennerel.core.local_database.models.PlayedTrackObject
import com.zennerel.model.Track

object PlayedTracksDataBase {

    private const val tag = "PlayedTracksDataBase"

    /**
     * Held so that wipeBase can delete the database file by name.
     */
    private var context: Context? = null

    operator fun invoke(context: Context): PlayedTracksDataBase {
        this.context = context
        dbHelper = context?.let { PlayedTrackMySQLiteHelper(it) }
        // openDB keeps a database that is already open, so a repeated invoke replaces the helper
        // but reuses the existing handle.
        openDB()
        return this
    }

    private var dbHelper: PlayedTrackMySQLiteHelper? = null

    private var database: SQLiteDatabase? = null

    /**
     * Order matters: cursorToTrackObject reads _id, track_id and playcounts at indexes 0, 1 and 2.
     */
    private val allColumns = arrayOf(
        "_id",
        "track_id",
        "playcounts"
    )

    fun addTrackToPlayedDatabase(track: Track?) {

        if (track == null) {
            Log.d(tag, "Failed to add tack to local played database as track is null!")
            return
        }

        val trackId = track.id.toInt()

        // For example, track 42 stored with 3 plays is updated to 4, while a track with no row is
        // inserted with a count of 1.
        val localTrack = getTrackById(trackId)

        if (localTrack != null) {
            updateTrack(localTrack.trackId, localTrack.timesPlayed + 1)
        } else {
            insertTrack(trackId)
        }

    }

    fun getPlayedTimesOfTrack(context: Context, trackId: Int): String {
        // Gives the count as text, or the localized not_available string when the track has no
        // row.
        return getTrackById(trackId)?.timesPlayed?.toString() ?: context.getString(R.string.not_available)
    }

    fun getAllTacks(): List<PlayedTrackObject> {

        val allTacks = mutableListOf<PlayedTrackObject>()

        var cursor: Cursor? = null

        try {
            cursor = database!!.query(
                "tracks",
                allColumns, null, null, null, null, null
            )
        } catch (e: IllegalStateException) {
            // On failure the cursor stays null and an empty list is returned.
            Log.d(tag, "error while querying track database!", e)
        }

        if (cursor != null) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val track = cursorToTrackObject(cursor)
                allTacks.add(track)
                cursor.moveToNext()
            }
            // make sure to close the cursor
            cursor.close()
        }

        return allTacks
    }

    /**
     * Each column is read as a string and then parsed, so a value that is not numeric text throws
     * NumberFormatException.
     */
    private fun cursorToTrackObject(cursor: Cursor): PlayedTrackObject {
        return PlayedTrackObject(
            Integer.parseInt(cursor.getString(0)),
            Integer.parseInt(cursor.getString(1)),
            Integer.parseInt(cursor.getString(2))
        )
    }

    /**
     * Easy deletion of a track
     */
    private fun deleteTrack(track: PlayedTrackObject) {
        // Deletion is by the row's _id, not by its track_id.
        val id = track.id
        try {
            database!!.delete(
                "tracks",
                "_id = " + id,
                null
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while querying track database!", e)
        }
    }

    private fun getTrackById(trackId: Int): PlayedTrackObject? {

        var trackObject: PlayedTrackObject? = null

        var cursor: Cursor? = null

        try {
            cursor = database!!.rawQuery(
                "SELECT * FROM tracks WHERE track_id = ?", arrayOf(
                    "$trackId"
                )
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while querying track database!", e)
        }

        if (cursor != null) {
            // If several rows share the track_id, only the first row returned is used.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                try {
                    trackObject = cursorToTrackObject(cursor)
                } catch (e: CursorIndexOutOfBoundsException) {
                    trackObject = null
                    e.printStackTrace()
                }

            }
            cursor.close()

        }

        return trackObject
    }

    private fun insertTrack(trackId: Int, playcounts: Int = 1) {
        val values = ContentValues()
        values.put("track_id", trackId)
        values.put("playcounts", playcounts)

        var cursor: Cursor? = null

        try {
            val insertId = database!!.insert("tracks", null,
                values)
            cursor = database!!.query("tracks",
                allColumns, "_id = " + insertId, null,
                null, null, null)
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

        if (cursor != null) {
            cursor.moveToFirst()
            cursor.close()
        }
    }

    /**
     * Sets playcounts to the given total on every row with this track_id; the caller passes the
     * already incremented value.
     */
    private fun updateTrack(trackId: Int, trackTimesPlayed: Int) {
        val values = ContentValues()
        values.put("track_id", trackId)
        values.put("playcounts", trackTimesPlayed)

        try {
            database!!.update(
                "tracks",
                values,
                "track_id = $trackId",
                null
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

    }


    private fun openDB() {
        if (database == null) database = dbHelper!!.writableDatabase
    }

    fun closeDB() {
        dbHelper?.close()
        dbHelper = null
        database?.close()
        database = null
    }

    fun wipeBase() {
        // Needs invoke to have set a context first. The open database is closed before its file
        // is deleted, and the helper then opens a fresh, empty one.
        database?.close()
        context!!.deleteDatabase("TracksPlaycounts.db")
        // If closeDB ran earlier, the helper is null and the database stays null, so later calls
        // throw until the object is invoked again.
        database = dbHelper?.writableDatabase
    }

}
