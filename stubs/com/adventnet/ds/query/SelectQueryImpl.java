/* Stand-in for the server framework: the select query that the callers create. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<String> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<String> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column.toSQL());
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn.toSQL());
    }

    public String toSQL(List<Object> params) {
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + Join.from(table.getTableName(), joins, criteria, params);
        if (!sortColumns.isEmpty()) {
            sql += " ORDER BY " + String.join(", ", sortColumns);
        }
        if (range != null) {
            params.add(range.count);
            params.add(range.start - 1);
            sql += " LIMIT ? OFFSET ?";
        }
        return sql;
    }
}
