/*
 * Stand-in for the server framework: a condition on a column, or two conditions joined by and/or.
 * Comparators: 0 equal, 1 not equal, 12 the text contains the value.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive;
    private Criteria left;
    private String operator;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, " AND ", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, " OR ", criteria);
    }

    /** Appends the values to params in the order of the returned condition's placeholders. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + operator + right.toSQL(params) + ")";
        }
        params.add(value);
        switch (comparator) {
            case 0:
                return column.toSQL() + " = ?";
            case 1:
                return column.toSQL() + " <> ?";
            case 12:
                return caseSensitive ? "LOCATE(?, " + column.toSQL() + ") > 0"
                        : "LOCATE(LOWER(?), LOWER(" + column.toSQL() + ")) > 0";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /** Evaluates the condition on a row already read, by the column names alone. */
    public boolean matches(Row row) {
        if (operator != null) {
            return operator.equals(" AND ") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        String actual = String.valueOf(row.get(column.getColumnName()));
        String expected = String.valueOf(value);
        if (comparator == 12) {
            return caseSensitive ? actual.contains(expected) : actual.toLowerCase().contains(expected.toLowerCase());
        }
        return actual.equals(expected) == (comparator == 0);
    }
}
