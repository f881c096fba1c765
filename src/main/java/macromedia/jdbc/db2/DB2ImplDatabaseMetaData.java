/*
 * Answers metadata calls for DB2. The product name, version and user come from fields the
 * connection filled in at login, so before login they hold whatever defaults those fields have.
 * getProcedureColumns runs the server's catalog procedure through an ordinary callable statement
 * on the caller's connection and hands back its result set.
 */
package macromedia.jdbc.db2;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.base.BaseCallableStatement;
import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseImplDatabaseMetaData;

/**
 * DB2 database metadata: the server's product as it reported it at login, and the catalog
 * procedures of DB2 (SYSIBM.SQLPROCEDURECOLS).
 */
public class DB2ImplDatabaseMetaData extends BaseImplDatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";

    /** The DatabaseMetaData result kind of getProcedureColumns. */
    static final int PROCEDURE_COLUMNS = 6;

    private DB2ImplConnection implConnection;

    public DB2ImplDatabaseMetaData(DB2ImplConnection implConnection) {
        this.implConnection = implConnection;
    }

    public String getDatabaseProductName() throws SQLException {
        return implConnection.comm.serverClassName;
    }

    public String getDatabaseProductVersion() throws SQLException {
        return implConnection.comm.serverProductId;
    }

    public String getUserName() throws SQLException {
        return implConnection.user;
    }

    public ResultSet getProcedureColumns(BaseConnection connection, String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException {
        CallableStatement call = connection.prepareCall("{call SYSIBM.SQLPROCEDURECOLS(?, ?, ?, ?, ?)}");
        DB2ImplStatement implStatement = (DB2ImplStatement) ((BaseCallableStatement) call).getImplStatement();
        // Tagging the statement with this result kind lets the statement shape the catalog rows as
        // a getProcedureColumns result.
        implStatement.databaseMetaDataResultSet = PROCEDURE_COLUMNS;
        // The parameters of the catalog procedure are known, so none are looked up for it.
        implStatement.haveProcedureInfo = true;
        implStatement.baseParams = ((BaseCallableStatement) call).getParameters();
        // The fifth argument is a fixed option string passed with the four patterns, so the
        // procedure always gets five inputs.
        String[] arguments = {catalog, schemaPattern, procedureNamePattern, columnNamePattern, "DATATYPE='JDBC'"};
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] == null) {
                // A null pattern is bound as an SQL NULL of type VARCHAR rather than as a string.
                call.setNull(i + 1, Types.VARCHAR);
            } else {
                call.setString(i + 1, arguments[i]);
            }
        }
        // Closing the result set frees the statement.
        call.closeOnCompletion();
        try {
            call.execute();
        } catch (SQLException e) {
            // On failure the statement is closed here, because no result set will exist to close
            // it; the original exception is rethrown.
            call.close();
            throw e;
        }
        return call.getResultSet();
    }
}
