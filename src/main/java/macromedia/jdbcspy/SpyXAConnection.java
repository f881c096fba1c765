package macromedia.jdbcspy;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * An XA connection that writes each call made on it, and its result, to the spy log.
 */
public class SpyXAConnection implements XAConnection {

    private static String footprint = "$Revision:   1.0  $";

    private XAConnection xaConnection;

    private SpyLoggerForDataSource logger;

    public SpyXAConnection(XAConnection xaConnection, SpyLoggerForDataSource logger) {
        this.xaConnection = xaConnection;
        this.logger = logger;
    }

    private <T> T logged(T result) {
        logger.println("OK" + (result == null ? "" : " (" + result + ")"));
        return result;
    }

    private SQLException failed(SQLException e) {
        logger.println("*** " + e);
        return e;
    }

    public Connection getConnection() throws SQLException {
        logger.println("\nXAConnection.getConnection()");
        try {
            return logged(xaConnection.getConnection());
        } catch (SQLException e) {
            throw failed(e);
        }
    }

    public XAResource getXAResource() throws SQLException {
        logger.println("\nXAConnection.getXAResource()");
        try {
            return logged(xaConnection.getXAResource());
        } catch (SQLException e) {
            throw failed(e);
        }
    }

    public void close() throws SQLException {
        logger.println("\nXAConnection.close()");
        try {
            xaConnection.close();
            logged(null);
        } catch (SQLException e) {
            throw failed(e);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        logger.println("\nXAConnection.addConnectionEventListener(" + listener + ")");
        xaConnection.addConnectionEventListener(listener);
        logged(null);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        logger.println("\nXAConnection.removeConnectionEventListener(" + listener + ")");
        xaConnection.removeConnectionEventListener(listener);
        logged(null);
    }

    public void addStatementEventListener(StatementEventListener listener) {
        logger.println("\nXAConnection.addStatementEventListener(" + listener + ")");
        xaConnection.addStatementEventListener(listener);
        logged(null);
    }

    public void removeStatementEventListener(StatementEventListener listener) {
        logger.println("\nXAConnection.removeStatementEventListener(" + listener + ")");
        xaConnection.removeStatementEventListener(listener);
        logged(null);
    }
}
