/* Stand-in for the server framework: a query that reads the selected columns of a table and the tables joined to it. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void setRange(Range range);

    void addSortColumn(SortColumn sortColumn);

    String toSQL(List<Object> params);
}
