/* Stand-in for the server framework: its persistence, and the server and user parameters in the database. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SyMUtil {
    private static final Persistence persistence = new Persistence();

    public static Persistence getPersistence() {
        return persistence;
    }

    public static Persistence getPersistenceLite() {
        return persistence;
    }

    public static String getSyMParameter(String paramName) throws SQLException {
        try (PreparedStatement statement = Persistence.prepare("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", paramName);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    public static void updateSyMParameter(String paramName, String paramValue) {
        try (PreparedStatement statement = Persistence.prepare(
                "MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", paramName, paramValue)) {
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Sets the parameter for every user in Users. */
    public static void updateUserParamForAllUsers(String paramName, String paramValue) throws SQLException {
        try (PreparedStatement statement = Persistence.prepare("MERGE INTO UserParams (USER_ID, PARAM_NAME, PARAM_VALUE) "
                + "KEY (USER_ID, PARAM_NAME) SELECT USER_ID, ?, ? FROM Users", paramName, paramValue)) {
            statement.executeUpdate();
        }
    }
}
