/*
 * Stand-in for the server framework: one row of a table. An unset column of a new row reads as the
 * key that the database generates for it when the row is stored.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    private final boolean stored;

    public Row(String tableName) {
        this(tableName, false);
    }

    Row(String tableName, boolean stored) {
        this.tableName = tableName;
        this.stored = stored;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        if (!stored && !values.containsKey(columnName)) {
            values.put(columnName, new GeneratedKey(this));
        }
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    /** True while a value of this row is a key of another row that is not stored yet. */
    boolean waitsForKey() {
        return values.values().stream().anyMatch(value -> value instanceof GeneratedKey
                && ((GeneratedKey) value).owner != this && ((GeneratedKey) value).value == null);
    }

    /** Stands for the key of its owner row; holds the real key once that row is stored. */
    static final class GeneratedKey {
        final Row owner;
        Object value;

        GeneratedKey(Row owner) {
            this.owner = owner;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
