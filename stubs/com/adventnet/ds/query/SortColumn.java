/* Stand-in for the server framework: a column that a query's rows are ordered by. */
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.column = new Column(tableName, columnName);
        this.ascending = ascending;
    }

    String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
