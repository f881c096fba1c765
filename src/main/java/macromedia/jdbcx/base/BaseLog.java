/*
 * Keeps the spy logger behind plain Object handles: GetSpyLoggerForDataSource builds one, and the
 * other methods cast the handle back and print to it.
 */
package macromedia.jdbcx.base;

import java.sql.SQLException;

import macromedia.jdbcspy.SpyLoggerForDataSource;

/**
 * The starting point of spying: makes the spy logger of a data source and writes to it.
 */
class BaseLog {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * The logger the spy attributes of the data source name.
     */
    static Object GetSpyLoggerForDataSource(BaseDataSource dataSource, String spyAttributes) throws SQLException {
        return new SpyLoggerForDataSource(dataSource, spyAttributes);
    }

    static void Println(Object logger, String line) {
        ((SpyLoggerForDataSource) logger).println(line);
    }

    /**
     * Logs the exception and returns it, to be thrown.
     */
    static SQLException GetSqlException(Object logger, SQLException e) {
        ((SpyLoggerForDataSource) logger).println("*** " + e);
        // Returns the same exception, so a caller can log it and throw it in one statement.
        return e;
    }
}
