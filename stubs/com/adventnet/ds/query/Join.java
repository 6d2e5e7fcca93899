/* Stand-in for the server framework: a join of two tables on pairs of columns; 2, the only type the callers use, is an inner join. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Join {
    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
    }

    /** The FROM clause of a query on table with these joins, and its WHERE clause when criteria is given. */
    static String from(String table, List<Join> joins, Criteria criteria, List<Object> params) {
        StringBuilder sql = new StringBuilder(table);
        for (Join join : joins) {
            List<String> conditions = new ArrayList<>();
            for (int i = 0; i < join.baseColumns.length; i++) {
                conditions.add(join.baseTable + "." + join.baseColumns[i] + " = " + join.referencedTable + "." + join.referencedColumns[i]);
            }
            sql.append(" INNER JOIN ").append(join.referencedTable).append(" ON ").append(String.join(" AND ", conditions));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
