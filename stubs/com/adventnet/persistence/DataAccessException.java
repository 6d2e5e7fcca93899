/* Stand-in for the server framework: a failure while reading or writing the database. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
