/* Stand-in for the server framework: the customers in CustomerInfo, and which edition runs. */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.persistence.Persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil customerInfoUtil = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return customerInfoUtil;
    }

    /** True on the cloud edition: the system property edr.sas set to true. */
    public static boolean isSAS() {
        return Boolean.getBoolean("edr.sas");
    }

    /** The lowest CUSTOMER_ID, or null when there is no customer. */
    public Long getDefaultCustomer() throws SQLException {
        try (PreparedStatement statement = Persistence.prepare("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return (Long) resultSet.getObject(1);
        }
    }
}
