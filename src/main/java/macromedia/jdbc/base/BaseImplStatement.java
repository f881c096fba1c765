/*
 * Holds a statement's SQL, parameter sets and row limits, runs it on the server, and walks its
 * results in the order getNextResultType reports them. setup must come first: it ties the
 * statement to its connection and copies the connection's exceptions, which the throwing defaults
 * use.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The driver side of a statement. After execute, getNextResultType tells what comes next: 1 no
 * more results, 2 a result set (getNextResultSet), 3 an update count (getNextRowsAffectedCount).
 */
public abstract class BaseImplStatement {

    private static String footprint = "$Revision:   1.0  $";

    public BaseImplConnection implConnection;

    public BaseWarnings warnings;

    public BaseExceptions exceptions;

    public BaseSQL sql;

    /** The parameter sets (BaseParameters) of the execution, or null without parameters. */
    public Vector parameterSets;

    /**
     * Which DatabaseMetaData result this statement produces, 0 for an ordinary statement; the
     * result set reshapes the columns of that kind.
     */
    public int databaseMetaDataResultSet;

    protected int maxRows;

    /** The number of rows to fetch at a time, 0 for the driver's choice. */
    protected int fetchSize;

    public void setup(BaseImplConnection implConnection, BaseWarnings warnings) {
        this.implConnection = implConnection;
        this.warnings = warnings;
        // Copied once, so replacing the connection's exceptions later does not reach this
        // statement.
        this.exceptions = implConnection.exceptions;
    }

    protected void setSQL(BaseSQL sql) {
        this.sql = sql;
    }

    public abstract void execute() throws SQLException;

    public abstract int getNextResultType() throws SQLException;

    public abstract BaseImplResultSet getNextResultSet() throws SQLException;

    public abstract int getNextRowsAffectedCount() throws SQLException;

    /**
     * The descriptions of the result columns; columns is what the caller already has, for a
     * DatabaseMetaData result the columns of its JDBC layout.
     */
    public BaseColumns describeColumns(BaseColumns columns) throws SQLException {
        // Returns what it is given, so without an override the caller's columns stand unchanged.
        return columns;
    }

    public void describeParameters(BaseParameters parameters) throws SQLException {
    }

    public void cancel() throws SQLException {
        // Throws by default, in line with BaseImplConnection.supportsCancel being false.
        throw exceptions.getException(6011);
    }

    public abstract void close() throws SQLException;

    public void reset() throws SQLException {
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        // Stored as given, without a range check; 0 is the field's initial value.
        this.maxRows = maxRows;
    }

    public void setFetchSize(int rows) {
        // Stored as given, with no range check.
        fetchSize = rows;
    }
}
