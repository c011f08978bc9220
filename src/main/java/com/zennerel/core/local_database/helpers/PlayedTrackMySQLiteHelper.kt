/*
 * Opens the TracksPlaycounts.db SQLite file, whose single table keeps one play-count row per track
 * id. It creates the table when the file is first made, and on any version change it drops the
 * table and creates it empty, so every stored count is lost.
 */
package com.zennerel.core.local_database.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * The context must not be null, because a null one throws NullPointerException here before the
 * helper exists.
 */
class PlayedTrackMySQLiteHelper(context: Context?) :
    SQLiteOpenHelper(context!!, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.w(
            PlayedTrackMySQLiteHelper::class.java.name,
            ("Upgrading database from version $oldVersion to "
                    + newVersion + ", which will destroy all old data.")
        )
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TRACKS")
        onCreate(db)
    }

    companion object {
        const val TABLE_TRACKS = "tracks"
        const val COLUMN_ID = "_id"
        const val COLUMN_TRACK_ID = "track_id"
        const val COLUMN_TIMES_PLAYED = "playcounts"
        const val DATABASE_NAME = "TracksPlaycounts.db"
        /**
         * Raising this number makes the next open run onUpgrade, which wipes the table.
         */
        private const val DATABASE_VERSION = 1

        // Database creation sql statement
        private const val DATABASE_CREATE = ("create table "
                + TABLE_TRACKS + " (" + COLUMN_ID
                + " integer primary key autoincrement, " + COLUMN_TRACK_ID
                + " integer not null, " + COLUMN_TIMES_PLAYED
                + " integer not null" + ");")
    }
}
