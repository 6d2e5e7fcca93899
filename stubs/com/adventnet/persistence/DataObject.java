/* Stand-in for the server framework: rows read from the database, and rows to add or update there. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> added = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void addRow(Row row) {
        rows.add(row);
        added.add(row);
    }

    public void updateRow(Row row) {
        updated.add(row);
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    /** The first row held for the table that the criteria match. */
    public Row getRow(String tableName, Criteria criteria) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName) && (criteria == null || criteria.matches(row)))
                .findFirst().orElse(null);
    }
}
