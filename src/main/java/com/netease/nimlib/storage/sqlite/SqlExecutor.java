/*
 * Runs SQLite insert, replace, raw query and exec statements with up to three attempts each. An
 * attempt is repeated only when it throws a SQLiteException whose message isLockedError accepts;
 * any other failure ends the loop at once. Every exception is caught and logged, so callers see
 * failure only as a -1 row id, as whatever CursorUtils.wrap gives for a null cursor, or not at all
 * for execSql.
 */
package com.netease.nimlib.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.netease.nimlib.log.Logger;

/**
 * sqlite sql执行器(带重试)
 */
public class SqlExecutor {

    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        // Stays -1 when every attempt throws, matching what SQLiteDatabase.insert itself returns
        // on failure.
        long rowId = -1;

        boolean errorOnce = false;
        boolean locked = false;

        for (int i = 0; i < 3; i++) {
            try {
                rowId = db.insert(table, nullColumnHack, values);
                errorOnce = false;
                break;
            } catch (SQLiteException e) {
                e.printStackTrace();
                errorOnce = true;
                Logger.error("db", "exec sql exception: " + e);
                // Only this flag decides a retry; the non-SQLite branch below clears it so the
                // loop ends.
                locked = isLockedError(e);
            } catch (Exception e) {
                e.printStackTrace();
                errorOnce = true;
                locked = false;
            }

            if (locked) {
                Logger.debug("db", "locked");
            }

            // The empty branch lets the loop continue after a lock error, otherwise it leaves with
            // the current rowId; e.g. 'database is locked' on tries one and two, then success on
            // try three, returns the new row id.
            if (errorOnce && locked) {
            } else {
                break;
            }
        }

        return rowId;
    }

    public static final Cursor rawQuery(SQLiteDatabase db, String sql) {
        Cursor cursor = null;
        boolean locked = false;
        boolean errorOnce = false;

        for (int i = 0; i < 3; i++) {
            try {
                cursor = db.rawQuery(sql, null);
                locked = false;
                errorOnce = false;
            } catch (SQLiteException e) {
                e.printStackTrace();
                locked = isLockedError(e);
                Logger.error("db", "exec sql exception: " + e);
                errorOnce = true;
            } catch (Exception e) {
                e.printStackTrace();
                errorOnce = true;
                locked = false;
            }
            if (locked) {
                Logger.debug("db", "locked");
            }
            // Stops after a success or any non-lock failure; three lock failures in a row leave
            // cursor null.
            if (!errorOnce || cursor != null || !locked) {
                break;
            }
        }

        return CursorUtils.wrap(cursor);
    }

    public static final boolean isLockedError(SQLiteException e) {
        String msg = e.getMessage();
        // A plain substring test: a null or empty message is never a lock error, and any message
        // containing 'lock', such as 'database is locked', always is.
        return !TextUtils.isEmpty(msg) && msg.contains("lock");
    }

    /**
     * Uses the same retry rule as insert; on a key conflict SQLiteDatabase.replace deletes the old
     * row and inserts the new one.
     */
    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long rowId = -1;
        boolean errorOnce = false;
        boolean locked = false;

        for (int i = 0; i < 3; i++) {
            try {
                rowId = db.replace(table, nullColumnHack, values);
                errorOnce = false;
                break;
            } catch (SQLiteException e) {
                e.printStackTrace();
                errorOnce = true;
                Logger.error("db", "exec sql exception: " + e);
                locked = isLockedError(e);
            } catch (Exception e) {
                e.printStackTrace();
                errorOnce = true;
                locked = false;
            }

            if (locked) {
                Logger.debug("db", "locked");
            }

            if (errorOnce && locked) {
            } else {
                break;
            }
        }

        return rowId;
    }

    public static final void execSql(SQLiteDatabase db, String sql) {
        boolean errorOnce = false;
        boolean locked = false;

        for (int i = 0; i < 3; i++) {
            try {
                db.execSQL(sql);
                locked = false;
                errorOnce = false;
            } catch (SQLiteException e) {
                e.printStackTrace();
                Logger.error("db", "exec sql exception: " + e);
                locked = isLockedError(e);
                errorOnce = true;
            } catch (Exception e) {
                e.printStackTrace();
                errorOnce = true;
                locked = false;
            }

            if (locked) {
                Logger.debug("db", "locked");
            }

            // Nothing is returned, so after three lock failures or any other failure the statement
            // is dropped with only the log as a trace.
            if (!errorOnce || !locked) {
                break;
            }
        }
    }

}
