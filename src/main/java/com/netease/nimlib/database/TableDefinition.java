package com.netease.nimlib.database;

import com.netease.nimlib.storage.model.TableSchema;

/**
 * A table's columns as from a database version (the Column's type). The upgrade to the version
 * creates the table if it is not there and leaves an existing one as it is.
 */
class TableDefinition extends TableSchema.Column {

    private final String table;
    private final String columns;

    TableDefinition(int version, String table, String columns) {
        super(version);
        this.table = table;
        this.columns = columns;
    }

    @Override
    public String[] createSql() {
        // IF NOT EXISTS makes running this on an existing database harmless.
        return new String[]{"CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")"};
    }

    @Override
    public String[] upgradeSql(TableSchema.Column source) {
        // The source version is ignored, so an upgrade adds no columns to a table that exists.
        return createSql();
    }
}
