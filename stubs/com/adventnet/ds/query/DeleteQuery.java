/* Stand-in for the server framework: a query that deletes rows of one table. */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    String toSQL(List<Object> params);
}
