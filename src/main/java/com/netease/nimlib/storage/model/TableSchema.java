/*
 * Describes one table as a name, an enabled flag and an ordered list of column definitions, where
 * each column subclass supplies its own create and upgrade SQL statements.
 */
package com.netease.nimlib.storage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 表信息
 */
public class TableSchema {

    /**
     * 表名
     */
    private final String tableName;

    /**
     * 字段列表
     */
    private final List columns = new ArrayList();

    /**
     * 是否可用
     */
    private final boolean enabled;

    /**
     * Tables built this way are enabled.
     */
    public TableSchema(String name) {
        this(name, true);
    }

    public TableSchema(String name, boolean enabled) {
        this.tableName = name;
        this.enabled = enabled;
    }

    /**
     * 添加字段
     */
    public final TableSchema addColumn(Column column) {
        // Returns this so calls can be chained; columns keep insertion order and duplicates are
        // accepted.
        columns.add(column);
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect this schema.
     */
    public List getColumns() {
        return columns;
    }

    /**
     * 字段信息
     */
    public abstract static class Column {

        protected final int type;

        public Column(int type) {
            this.type = type;
        }

        public abstract String[] createSql();

        public abstract String[] upgradeSql(Column source);

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return Integer.toString(type);
        }
    }
}
