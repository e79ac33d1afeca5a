/*
 * Opens gansu.db through an SQLiteOpenHelper and wraps it in a sqlbrite BriteDatabase. The result
 * is published through a static instance that getInstance returns once the constructor has run. A
 * fresh database file gets the User table.
 */
package com.valteza.gansu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

/**
 * The app's SQLite database, through sqlbrite so that queries follow the tables' changes.
 */
public class MySQLiteManager {
    private static final String DATABASE_NAME = "gansu.db";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade, not onCreate, on an existing file.
     */
    private static final int VERSION = 1;
    private static MySQLiteManager instance;

    private final BriteDatabase briteDatabase;

    public MySQLiteManager(Context context) {
        // Re-run queries are delivered on Schedulers.io(), so subscribers that touch views must
        // move to the main thread.
        briteDatabase = SqlBrite.create().wrapDatabaseHelper(new OpenHelper(context), Schedulers.io());
        instance = this;
    }

    public static MySQLiteManager getInstance() {
        return instance;
    }

    public BriteDatabase getBriteDatabase() {
        return briteDatabase;
    }

    static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(User.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
