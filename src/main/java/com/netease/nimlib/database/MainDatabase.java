package com.netease.nimlib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.storage.sqlite.SqliteDatabase;

/**
 * The account's database: a SqliteDatabase whose statements also take their values as
 * parameters. Failures are logged, as the plain statements' are: a failed query gives null.
 */
public class MainDatabase extends SqliteDatabase {

    public Cursor query(String sql, String... args) {
        // Null before open or after close: query gives null, and exec does nothing.
        if (database == null) {
            return null;
        }
        try {
            // The args bind to the ? placeholders in order and are not spliced into the SQL. The
            // caller closes the cursor.
            return database.rawQuery(sql, args);
        } catch (SQLiteException e) {
            Logger.error("db", "query exception: " + e);
            return null;
        }
    }

    public void exec(String sql, Object... args) {
        if (database == null) {
            return;
        }
        try {
            database.execSQL(sql, args);
        } catch (SQLiteException e) {
            Logger.error("db", "exec sql exception: " + e);
        }
    }
}
