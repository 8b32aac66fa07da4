/*
 * Runs the SQL of each enabled schema on a SQLite database. create issues the definition in force
 * at the version, and upgrade moves from the old version's definition to the new one's. A null
 * schema array acts as empty.
 */
package com.netease.nimlib.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.netease.nimlib.storage.model.TableSchema;

/**
 * Builds and upgrades tables. A schema's columns are its table's definitions by version (a
 * column's type); the definition for a database version is the latest one not above it.
 */
class DbMigrator {

    private final TableSchema[] schemas;

    DbMigrator(TableSchema[] schemas) {
        this.schemas = schemas == null ? new TableSchema[0] : schemas;
    }

    void create(SQLiteDatabase db, int version) {
        for (TableSchema schema : schemas) {
            TableSchema.Column definition = definitionAt(schema, version);
            if (schema.isEnabled() && definition != null) {
                exec(db, definition.createSql());
            }
        }
    }

    void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableSchema schema : schemas) {
            TableSchema.Column source = definitionAt(schema, oldVersion);
            TableSchema.Column target = definitionAt(schema, newVersion);
            // Skips when both versions pick the same definition object. For example, with
            // definitions at 1 and 5, an upgrade from 3 to 4 picks 1 both times.
            if (!schema.isEnabled() || target == null || target == source) {
                continue;
            }
            // A table with no definition at the old version is new, so it is created; otherwise
            // the target builds its statements from the source.
            exec(db, source == null ? target.createSql() : target.upgradeSql(source));
        }
    }

    private static TableSchema.Column definitionAt(TableSchema schema, int version) {
        TableSchema.Column found = null;
        for (Object item : schema.getColumns()) {
            TableSchema.Column column = (TableSchema.Column) item;
            // Keeps the highest type not above the version. Types 1, 3 and 7 at version 5 give 3;
            // a version below every type gives null.
            if (column.getType() <= version && (found == null || column.getType() > found.getType())) {
                found = column;
            }
        }
        return found;
    }

    private static void exec(SQLiteDatabase db, String[] statements) {
        if (statements != null) {
            for (String sql : statements) {
                db.execSQL(sql);
            }
        }
    }
}
