/*
 * Stand-in for the server framework's persistence: runs queries and stores DataObjects over JDBC in
 * the H2 database that the system property edr.db.url names (default: edr.mv.db in the working
 * folder), creating the schema there when it is missing.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence {
    private static Connection connection;

    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("edr.db.url", "jdbc:h2:./edr"));
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            }
        }
        return connection;
    }

    /** Prepares sql with its values as parameters; a generated key stands for the key it holds. */
    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i] instanceof Row.GeneratedKey ? ((Row.GeneratedKey) params[i]).value : params[i]);
        }
        return statement;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of every selected table, each distinct row once even where a join repeats it. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        DataObject dataObject = new WritableDataObject();
        Set<List<Object>> seen = new HashSet<>();
        try (PreparedStatement statement = prepare(query.toSQL(params), params.toArray());
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    rows.computeIfAbsent(metaData.getTableName(i), tableName -> new Row(tableName, true))
                            .values.put(metaData.getColumnName(i), resultSet.getObject(i));
                }
                for (Row row : rows.values()) {
                    if (seen.add(List.of(row.getTableName(), row.values))) {
                        dataObject.rows.add(row);
                    }
                }
            }
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
        return dataObject;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public void add(DataObject dataObject) throws DataAccessException {
        write(dataObject.added, Collections.emptyList());
    }

    /** Inserts the rows added to the DataObject and updates, by primary key, those passed to updateRow. */
    public void update(DataObject dataObject) throws DataAccessException {
        write(dataObject.added, dataObject.updated);
    }

    public void delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement statement = prepare(query.toSQL(params), params.toArray())) {
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    /** One transaction. A row is inserted after the rows whose keys it carries. */
    private synchronized void write(List<Row> added, List<Row> updated) throws DataAccessException {
        try {
            Connection connection = getConnection();
            connection.setAutoCommit(false);
            try {
                List<Row> pending = new ArrayList<>(added);
                while (!pending.isEmpty()) {
                    Row row = pending.stream().filter(candidate -> !candidate.waitsForKey()).findFirst()
                            .orElseThrow(() -> new SQLException("A row carries the key of a row that is not stored"));
                    insert(row);
                    pending.remove(row);
                }
                for (Row row : updated) {
                    updateByPrimaryKey(row);
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    private void insert(Row row) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String keyColumn = null;
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            if (entry.getValue() instanceof Row.GeneratedKey && ((Row.GeneratedKey) entry.getValue()).owner == row) {
                keyColumn = entry.getKey();
            } else {
                columns.add(entry.getKey());
                params.add(entry.getValue());
            }
        }
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement statement = prepare(sql, params.toArray())) {
            statement.executeUpdate();
            if (keyColumn != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    Row.GeneratedKey key = (Row.GeneratedKey) row.values.get(keyColumn);
                    key.value = keys.getObject(1);
                    row.values.put(keyColumn, key.value);
                }
            }
        }
    }

    private void updateByPrimaryKey(Row row) throws SQLException {
        List<String> keyColumns = new ArrayList<>();
        try (ResultSet keys = getConnection().getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase())) {
            while (keys.next()) {
                keyColumns.add(keys.getString("COLUMN_NAME"));
            }
        }
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            if (!keyColumns.contains(entry.getKey())) {
                assignments.add(entry.getKey() + " = ?");
                params.add(entry.getValue());
            }
        }
        for (String keyColumn : keyColumns) {
            params.add(row.values.get(keyColumn));
        }
        String sql = "UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments) + " WHERE "
                + String.join(" = ? AND ", keyColumns) + " = ?";
        try (PreparedStatement statement = prepare(sql, params.toArray())) {
            statement.executeUpdate();
        }
    }
}
