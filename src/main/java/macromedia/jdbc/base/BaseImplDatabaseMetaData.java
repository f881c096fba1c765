/*
 * Declares what a driver must report for DatabaseMetaData: the server's product name and version,
 * the user name, and the procedure-column query. That query gets the connection along with the
 * JDBC search arguments.
 */
package macromedia.jdbc.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver side of DatabaseMetaData: what the server reported about itself, and the catalog
 * queries.
 */
public abstract class BaseImplDatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";

    public abstract String getDatabaseProductName() throws SQLException;

    public abstract String getDatabaseProductVersion() throws SQLException;

    public abstract String getUserName() throws SQLException;

    /**
     * The DatabaseMetaData.getProcedureColumns result, in its JDBC layout.
     */
    public abstract ResultSet getProcedureColumns(BaseConnection connection, String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException;
}
