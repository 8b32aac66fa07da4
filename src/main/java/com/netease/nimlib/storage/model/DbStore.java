package com.netease.nimlib.storage.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A database the SDK keeps its data in.
 */
public abstract class DbStore {

    /** Opens or creates the file and brings its tables to the version; false when it cannot be opened. */
    public abstract boolean open(Context context, String filePath, String dbKey, TableSchema[] schemas, int newDbVersion);

    public abstract boolean isOpen();

    public abstract long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * Named after SQLiteDatabase.replace: a row that clashes on a unique key is replaced rather
     * than rejected.
     */
    public abstract long replace(String table, String nullColumnHack, ContentValues values);

    public abstract void exec(String sql);

    public abstract Cursor query(String sql);

    /**
     * Used like SQLiteDatabase transactions: begin, mark successful on success, and always end;
     * without the mark the work is rolled back.
     */
    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    public abstract void endTransaction();

    public abstract void close();
}
