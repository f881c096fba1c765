package macromedia.jdbc.base;

import java.sql.SQLException;

/**
 * Parses a JDBC URL for a driver.
 */
public interface BaseURLParser {

    /**
     * Puts the server, port and attributes the URL gives into cProps, if not null.
     *
     * @return true if the URL is one this driver accepts
     */
    boolean parse(String driverName, String jdbcURL, BaseConnectionProperties cProps) throws SQLException;
}
