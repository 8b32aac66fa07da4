/*
 * Wraps one SQLiteDatabase handle behind the DbStore methods. open stores the context, path,
 * target version and a DbMigrator built from the schemas. It then opens the file and, in one
 * transaction, creates the tables for a fresh file or upgrades an older one. Reads and writes go
 * through SqlExecutor's retrying helpers, and while the handle is null they return -1 or null or
 * do nothing.
 */
package com.netease.nimlib.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.storage.model.DbStore;
import com.netease.nimlib.storage.model.TableSchema;

import java.io.File;

/**
 * sqlite数据库管理
 */
public class SqliteDatabase extends DbStore {

    protected SQLiteDatabase database;

    protected int version;

    private DbMigrator upgrader;

    private Context context;

    private String dbName;

    /**
     * 升级数据库
     */
    private void upgradeSchema(int oldVersion, int newVersion) {
        upgrader.upgrade(database, oldVersion, newVersion);
    }

    /**
     * 打开数据库
     *
     * @param path 相对路径
     */
    private void openDatabase(String path, int version) {
        // 打开数据库
        try {
            // On SQLiteException the error is only logged, and the field keeps the value it had.
            database = SQLiteDatabase.openOrCreateDatabase(getDbPath(path), null);
        } catch (SQLiteException se) {
            Logger.exception("open or upgrade error=" + se.getLocalizedMessage(), se);
        }

        if (database == null) {
            return;
        }

        // 比较版本号
        int currentVersion = database.getVersion();

        // A transaction is opened only when the stored version differs from the target; a match
        // means the schema is current and nothing runs.
        if (currentVersion != version) {
            database.beginTransaction();
        } else {
            return;
        }

        try {
            if (currentVersion == 0) { // 没有版本号，说明是空库，走的是create sql
                Logger.dbInfo("create database " + path);
                // 创建数据库
                createSchema();
            } else if (currentVersion < version) { // 有版本号，并且低于目标版本号，说明是升级
                Logger.dbInfo("upgrade database " + path + " from " + currentVersion + " to " + version);
                upgradeSchema(currentVersion, version);
            }

            // 设置新的版本号
            database.setVersion(version);
            // Commits the create or upgrade work together with the version change; a stored
            // version above the target takes neither branch but is still rewritten to the target.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // If create or upgrade throws, endTransaction rolls everything back and the old
            // version stays. The handle remains open, so open still returns true.
            Logger.exception("create or upgrade database " + path + " error=" + e.getMessage(), e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 数据库绝对路径
     */
    private String getDbPath(String path) {
        // E.g. path 'nim/main.db' resolves to '<dataDir>/nim/main.db'; missing parent folders are
        // made first so SQLite can create the file there.
        String dbPath = context.getApplicationInfo().dataDir + "/" + path;
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            dbFile.getParentFile().mkdirs();
        }
        Log.i("db", "ready to open db, path=" + dbPath);
        return dbPath;
    }

    /**
     * 创建表结构
     */
    private void createSchema() {
        upgrader.create(database, version);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        if (database != null)
            return SqlExecutor.insert(database, table, nullColumnHack, values);
        else
            return -1;
    }

    @Override
    public void exec(String sql) {
        if (database != null)
            SqlExecutor.execSql(database, sql);
    }

    @Override
    public boolean isOpen() {
        return database != null;
    }

    @Override
    public boolean open(Context context, String filePath, String dbKey, TableSchema[] schemas, int newDbVersion) {
        this.context = context;
        this.dbName = filePath;
        this.version = newDbVersion;
        this.upgrader = new DbMigrator(schemas);

        // This local shadows the field and holds only the last path segment for the log, e.g.
        // 'a/b/c.db' gives 'c.db'; the field keeps the full path for close.
        String dbName = filePath.substring(filePath.lastIndexOf("/") + 1);
        Logger.dbInfo("open plain database: " + dbName);
        openDatabase(filePath, version);
        // True whenever a handle was obtained, even if schema setup rolled back.
        return database != null;
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues values) {
        if (database != null)
            return SqlExecutor.replace(database, table, nullColumnHack, values);
        else
            return -1;
    }

    @Override
    public Cursor query(String sql) {
        if (database != null)
            return SqlExecutor.rawQuery(database, sql);
        else
            return null;

    }

    @Override
    public void beginTransaction() {
        if (database != null)
            database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        if (database != null)
            database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        if (database != null)
            database.setTransactionSuccessful();
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
            // Clearing the handle makes isOpen false and turns later calls into no-ops until open
            // runs again.
            database = null;
            Logger.dbInfo("close database " + dbName);
        }
    }
}
