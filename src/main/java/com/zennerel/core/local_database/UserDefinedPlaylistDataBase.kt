/*
 * Stores named playlists in a SQLite table called playlist, where each row holds a name and its
 * track list serialized to JSON with Commons.gson. Invoking the object with a context must come
 * first, because that keeps the context, creates the helper and opens the shared writable database
 * that every method reaches through !!. createPlaylist inserts a row and reads it back to return
 * it. updatingPlaylist finds the row by name and rewrites it by id, and checkIfPlaylistExists also
 * looks rows up by name. Every row becomes a UserDefinedPlaylistObject through one cursor mapper.
 */
package com.zennerel.core.local_database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.zennerel.common.Commons
import com.zennerel.core.local_database.helpers.UserDefinedPlaylistMySQLiteHelper
import com.zennerel.core.local_database.models.UserDefinedPlaylistObject

object UserDefinedPlaylistDataBase {

    private const val tag = "UserPlaylistDataBase"

    private var context: Context? = null

    operator fun invoke(context: Context): UserDefinedPlaylistDataBase {
        this.context = context
        dbHelper = UserDefinedPlaylistMySQLiteHelper(context)
        openDB()
        return this
    }

    private var dbHelper: UserDefinedPlaylistMySQLiteHelper? = null

    private var database: SQLiteDatabase? = null

    /**
     * The indexes 0, 1 and 2 used in cursorToTrackObject depend on this order.
     */
    private val allColumns = arrayOf(
        "_id",
        "some_name",
        "tracks_in_json" )

    fun createPlaylist(name: String?, listOfTracks : ArrayList<String>?): UserDefinedPlaylistObject {

        val values = ContentValues()
        values.put("some_name", name)
        // Gson writes a null list as the JSON text null.
        values.put("tracks_in_json", Commons.gson.toJson(listOfTracks))

        // Exceptions thrown by this insert are not caught here; the returned row _id is what the
        // query below uses to read the new row back.
        val insertId = database!!.insert("playlist", null,
            values)

        var cursor: Cursor? = null

        try {
            cursor = database!!.query(
                "playlist",
                allColumns, "_id = " + insertId, null,
                null, null, null
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

        // Stays the default object if the query threw.
        var newPlaylist = UserDefinedPlaylistObject()

        if (cursor != null) {
            cursor.moveToFirst()
            newPlaylist = cursorToTrackObject(cursor)
            cursor.close()
        }

        return newPlaylist
    }

    /**
     * Easy deletion of a track
     */
    fun deleteTrack(track: UserDefinedPlaylistObject?) {
        // Removes the playlist row with the object's playlistId; a null argument throws.
        val id = track!!.playlistId
        database!!.delete(
            "playlist",
            "_id = " + id,
            null
        )
    }

    fun getAllPlaylists(): ArrayList<UserDefinedPlaylistObject> {

        val allPlaylists = arrayListOf<UserDefinedPlaylistObject>()

        var cursor: Cursor? = null

        try {
            cursor = database!!.query(
                "playlist",
                allColumns, null, null, null, null, null
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

        if (cursor != null) {
            // An empty table leaves the cursor after the last row, so nothing is added and the
            // list comes back empty.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val playlist = cursorToTrackObject(cursor)
                allPlaylists.add(playlist)
                cursor.moveToNext()
            }
            // make sure to close the cursor
            cursor.close()
        }

        return allPlaylists
    }

    fun checkIfPlaylistExists(name: String): Boolean {

        var trackObject: UserDefinedPlaylistObject? = null

        var cursor: Cursor? = null

        try {
            // The name is passed as a bound parameter, so quotes in it need no escaping, and only
            // an exact match counts.
            cursor = database!!.rawQuery(
                "SELECT * FROM " +
                        "playlist " +
                        "WHERE some_name = ?", arrayOf(
                    name
                )
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

        if (cursor != null) {
            // With no matching row, the cursor is closed and false is returned at once, for
            // example when checking a name that was never created.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                try {
                    trackObject = cursorToTrackObject(cursor)
                } catch (e: CursorIndexOutOfBoundsException) {
                    e.printStackTrace()
                    cursor.close()
                    return false
                }

            } else {
                cursor.close()
                return false
            }

            cursor.close()

        }

        // True only when a row was read and its _id is above zero.
        return trackObject?.let {
            (it.playlistId > 0)
        } ?: false
    }

    fun updatingPlaylist(playlistName: String, tracksList: ArrayList<String>?) {

        var cursor: Cursor? = null

        try {
            cursor = database!!.rawQuery(
                "SELECT * FROM playlist " +
                        "WHERE some_name = ?", arrayOf(
                    playlistName
                )
            )
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }

        var currentPlaylist = UserDefinedPlaylistObject()

        if (cursor != null) {
            // If several rows have the same name, only the first one returned is rewritten.
            if (cursor.moveToFirst()) currentPlaylist = cursorToTrackObject(cursor)
            cursor.close()
        }

        // If the query threw or found no row, this id comes from the default object.
        val playlistId = currentPlaylist.playlistId

        val values = ContentValues()
        values.put("some_name", playlistName)
        // The stored list is replaced as a whole, not merged, and the name is written back
        // unchanged.
        values.put("tracks_in_json", Commons.gson.toJson(tracksList))

        try {
            // If no row has this id, the update changes nothing and raises no error.
            database!!.update("playlist", values,
                "_id = $playlistId",
                null)
        } catch (e: IllegalStateException) {
            Log.d(tag, "error while inserting track into database!", e)
        }
    }


    /**
     * A null cursor yields a default object; otherwise the cursor must already be positioned on a
     * row.
     */
    private fun cursorToTrackObject(cursor: Cursor?): UserDefinedPlaylistObject {

        val playlistItem = UserDefinedPlaylistObject()

        if (cursor == null) return playlistItem

        playlistItem.playlistId = cursor.getLong(0).toInt()
        playlistItem.name = cursor.getString(1)
        playlistItem.listOfTracks = cursor.getString(2)
        return playlistItem
    }

    private fun openDB() {
        if (database == null) database = dbHelper!!.writableDatabase
    }

    fun closeDB() {
        // After this, invoke must run again before any other call, since database access goes
        // through !!.
        dbHelper?.close()
        dbHelper = null
        database?.close()
        database = null
    }

    fun wipeBase() {
        // The open database is closed before its file is deleted, and the helper then opens a
        // fresh, empty one.
        database?.close()
        context!!.deleteDatabase("UserDefinedPlaylist.db")
        // This is null when closeDB ran earlier, because the helper was dropped there.
        database = dbHelper?.writableDatabase
    }

}
