/*
 * Stand-in for the server framework: the delete query that the callers create. Joined tables only
 * choose which rows of the base table are deleted.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String toSQL(List<Object> params) {
        return "DELETE FROM " + tableName + " WHERE _ROWID_ IN (SELECT " + tableName + "._ROWID_ FROM "
                + Join.from(tableName, joins, criteria, params) + ")";
    }
}
