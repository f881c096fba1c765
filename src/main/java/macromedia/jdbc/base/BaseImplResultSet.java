/*
 * Reads a result set's rows from the server in order. setImplStatement takes over the statement's
 * exceptions, so errors come out in the same messages as the statement's.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;

/**
 * The driver side of a result set: rows are fetched in order and each column is read as BaseData.
 */
public abstract class BaseImplResultSet {

    private static String footprint = "$Revision:   1.0  $";

    public BaseImplStatement implStatement;

    public BaseWarnings warnings;

    public BaseExceptions exceptions;

    public void setImplStatement(BaseImplStatement implStatement) {
        this.implStatement = implStatement;
        // A null statement is stored, but the previous exceptions stay in place.
        if (implStatement != null) {
            exceptions = implStatement.exceptions;
        }
    }

    public void setWarnings(BaseWarnings warnings) {
        this.warnings = warnings;
    }

    /**
     * Moves to the next row; false when there is none.
     */
    public abstract boolean fetchAtPosition(int position) throws SQLException;

    /**
     * The value of the 1-based column in the current row; type is the type code asked for.
     */
    public abstract BaseData getData(int column, int type) throws SQLException;

    public abstract void close() throws SQLException;

    /**
     * Ignores the hint by default.
     */
    public void setFetchSize(int rows) {
    }
}
