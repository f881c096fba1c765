/*
 * Declares what each driver's connection must do: open, close, make statements and run
 * transactions. The optional parts have defaults that do nothing, report fixed values or throw
 * through the exceptions field. That field must be set before any of them is called.
 */
package macromedia.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The driver side of a connection. BaseConnection sets the connection properties, exceptions,
 * warnings and XA flag, then calls open.
 */
public abstract class BaseImplConnection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnectionProperties connectProps;

    public BaseExceptions exceptions;

    public BaseWarnings warnings;

    /** The character that quotes string literals in this database's SQL. */
    public char quotingChar = '\'';

    /** Set when the connection is opened for an XA data source. */
    public boolean isXAConnection;

    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException;

    protected abstract void startManualTransactionMode() throws SQLException;

    protected abstract void stopManualTransactionMode() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    protected int getTransactionIsolation() throws SQLException {
        // Reports READ_COMMITTED without asking the server. setTransactionIsolation throws by
        // default, so no other level is reachable unless both methods are overridden.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    protected void setTransactionIsolation(int level) throws SQLException {
        throw exceptions.getException(6011);
    }

    protected void setSavepoint(String name) throws SQLException {
        throw exceptions.getException(6011);
    }

    /**
     * Called for the savepoint set last before another is set; a server that keeps one savepoint
     * at a time releases it here.
     */
    protected void implicitReleaseSavepoint(String name) throws SQLException {
    }

    /**
     * Does nothing by default, while setSavepoint and rollback to a savepoint throw, so a release
     * never fails on a driver without savepoints.
     */
    protected void releaseSavepoint(String name) throws SQLException {
    }

    protected void rollbackTransaction(String savepointName) throws SQLException {
        throw exceptions.getException(6011);
    }

    protected String getCatalog() throws SQLException {
        // Null by default, and setCatalog ignores its argument, so catalogs are not used unless
        // both are overridden.
        return null;
    }

    protected void setCatalog(String catalog) throws SQLException {
    }

    public boolean supportsCancel() {
        // False by default, matching BaseImplStatement.cancel, whose default throws.
        return false;
    }

    /**
     * Works out isAutoIncrement of a column whose driver decides it after the describe.
     */
    protected void fixupAutoIncrement(BaseColumn column) throws SQLException {
    }
}
