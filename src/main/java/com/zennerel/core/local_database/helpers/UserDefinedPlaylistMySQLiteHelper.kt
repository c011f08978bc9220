/*
 * Opens the UserDefinedPlaylist.db SQLite file, whose one table holds playlists as rows with a
 * name and their tracks, both as non-null text. It creates the table on first open, and on any
 * version change it drops the table and recreates it, so all saved playlists are lost.
 */
package com.zennerel.core.local_database.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * A null context throws NullPointerException before the helper is built.
 */
class UserDefinedPlaylistMySQLiteHelper(context: Context?) :
    SQLiteOpenHelper(context!!, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.w(
            UserDefinedPlaylistMySQLiteHelper::class.java.name,
            ("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data")
        )
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PLAYLIST")
        onCreate(db)
    }

    companion object {
        const val TABLE_PLAYLIST = "playlist"
        const val COLUMN_ID = "_id"
        const val COLUMN_PLAYLIST_NAME = "some_name"
        const val COLUMN_PLAYLIST_TRACKS = "tracks_in_json"
        const val DATABASE_NAME = "UserDefinedPlaylist.db"
        /**
         * Changing this value runs onUpgrade on the next open, which empties the table.
         */
        private const val DATABASE_VERSION = 1

        // Database creation sql statement
        private const val DATABASE_CREATE = ("create table "
                + TABLE_PLAYLIST + " (" + COLUMN_ID
                + " integer primary key autoincrement, " + COLUMN_PLAYLIST_NAME
                + " text not null, " + COLUMN_PLAYLIST_TRACKS
                + " text not null" + ");")
    }
}
