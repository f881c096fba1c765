/*
 * Runs plain SQL for the JDBC Statement interface by handing a parsed BaseSQL to the driver's
 * BaseImplStatement. Each execution first closes the previous result set, clears the warnings and
 * resets the update count. The results are then walked one at a time through nextResult, which
 * leaves either currentResultSet or updateCount set. Batches are queued SQL strings run one by one
 * as updates. The statement must be open, and so must its connection, for most calls to proceed.
 */
package macromedia.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * java.sql.Statement over a driver's BaseImplStatement.
 */
public class BaseStatement implements Statement {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseConnection connection;

    protected BaseImplStatement implStatement;

    protected BaseExceptions exceptions;

    protected BaseWarnings warnings;

    protected BaseResultSet currentResultSet;

    /**
     * -1 means the current result is not an update count, either because it is a result set or
     * because there are no more results.
     */
    protected int updateCount = -1;

    protected boolean closed;

    /**
     * 0 means none was set; a positive size is passed on to each new result set.
     */
    protected int fetchSize;

    protected int resultSetType;

    protected int resultSetConcurrency;

    private boolean escapeProcessing = true;

    /**
     * SQL strings queued by addBatch, in the order they will run.
     */
    private ArrayList<String> batch = new ArrayList<String>();

    /** Closing the result set closes the statement too. */
    boolean closeOnCompletion;

    /** For a DatabaseMetaData result, the columns of its JDBC layout. */
    BaseColumns metaDataColumns;

    public BaseStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.connection = connection;
        this.exceptions = connection.exceptions;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        // The warnings are created before the impl statement because setup is handed them.
        warnings = new BaseWarnings(exceptions.getMessages());
        implStatement = connection.implConnection.createImplStatement(resultSetType, resultSetConcurrency);
        implStatement.setup(connection.implConnection, warnings);
    }

    public BaseImplStatement getImplStatement() {
        return implStatement;
    }

    protected void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(6009);
        }
        connection.checkOpen();
    }

    protected BaseSQL createSQL(String sql) throws SQLException {
        // A new translator is made for each SQL text and bound to this statement's impl statement.
        // The escapeProcessing setting in force now decides whether escapes are translated.
        BaseEscapeTranslator translator = connection.createEscapeTranslator();
        translator.implStatement = implStatement;
        return new BaseSQL(sql, escapeProcessing ? 0 : BaseSQL.NO_ESCAPE_PROCESSING,
                connection.implConnection.quotingChar, translator, exceptions);
    }

    /**
     * Closes the current result set and forgets the results of the last execution.
     */
    protected void clearResults() throws SQLException {
        if (currentResultSet != null) {
            currentResultSet.close();
            currentResultSet = null;
        }
        updateCount = -1;
    }

    /**
     * Moves to the next result of the execution; true if it is a result set.
     */
    protected boolean nextResult() throws SQLException {
        // Both result fields are reset first, so a result type other than 2 or 3 leaves no result
        // set and an update count of -1 and returns false.
        currentResultSet = null;
        updateCount = -1;
        int type = implStatement.getNextResultType();
        if (type == 2) {
            BaseImplResultSet implResultSet = implStatement.getNextResultSet();
            implResultSet.setImplStatement(implStatement);
            // Each result set gets its own warning chain, separate from the statement's.
            BaseWarnings resultWarnings = new BaseWarnings(exceptions.getMessages());
            implResultSet.setWarnings(resultWarnings);
            // metaDataColumns is set only for DatabaseMetaData results and passes their JDBC
            // column layout to describeColumns.
            BaseColumns columns = implStatement.describeColumns(metaDataColumns);
            currentResultSet = new BaseResultSet(this, implResultSet, columns, resultWarnings);
            if (fetchSize > 0) {
                currentResultSet.setFetchSize(fetchSize);
            }
            return true;
        }
        if (type == 3) {
            updateCount = implStatement.getNextRowsAffectedCount();
        }
        return false;
    }

    public boolean execute(String sql) throws SQLException {
        checkOpen();
        clearResults();
        warnings.clear();
        // Parameter sets left from an earlier execution are dropped so the plain SQL runs without
        // them.
        implStatement.parameterSets = null;
        implStatement.setSQL(createSQL(sql));
        implStatement.execute();
        // Only the first result is taken here; later ones are reached through getMoreResults.
        return nextResult();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if (!execute(sql)) {
            // The statement has already run when this throws the exception for code 6014 because
            // the first result was not a result set.
            throw exceptions.getException(6014);
        }
        return currentResultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        if (execute(sql)) {
            throw exceptions.getException(6015);
        }
        // A result reported with no row count (-1) is returned as 0.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return currentResultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // Closes the current result set; nextResult then clears the field.
        if (currentResultSet != null) {
            currentResultSet.close();
        }
        return nextResult();
    }

    public void addBatch(String sql) throws SQLException {
        checkOpen();
        batch.add(sql);
    }

    public void clearBatch() throws SQLException {
        batch.clear();
    }

    public int[] executeBatch() throws SQLException {
        // An empty batch returns an empty array without executing anything. Each entry runs
        // through executeUpdate, so an entry that yields a result set fails the batch.
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = executeUpdate(batch.get(i));
            }
        } catch (SQLException e) {
            throw batchFailed(counts, e);
        } finally {
            // The queue is cleared whether the batch succeeds or fails.
            batch.clear();
        }
        return counts;
    }

    /**
     * The BatchUpdateException for a batch that failed after the entries counted so far.
     */
    protected BatchUpdateException batchFailed(int[] counts, SQLException e) {
        // Counts the leading non-negative entries and passes a copy of just those as the update
        // counts. The message, SQLState, vendor code and cause all come from e.
        int done = 0;
        while (done < counts.length && counts[done] >= 0) {
            done++;
        }
        BatchUpdateException failure = new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                java.util.Arrays.copyOf(counts, done), e);
        return failure;
    }

    public void close() throws SQLException {
        // A second close does nothing. The result set is closed before the flag is set, and the
        // impl statement is closed last.
        if (!closed) {
            clearResults();
            closed = true;
            implStatement.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public void cancel() throws SQLException {
        checkOpen();
        // Throws the exception for code 6011 when the connection reports that cancel is not
        // supported.
        if (!connection.implConnection.supportsCancel()) {
            throw exceptions.getException(6011);
        }
        implStatement.cancel();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.get();
    }

    public void clearWarnings() throws SQLException {
        warnings.clear();
    }

    public int getMaxRows() throws SQLException {
        return implStatement.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        implStatement.setMaxRows(max);
    }

    public void setFetchSize(int rows) throws SQLException {
        // The size is kept here for later result sets and also passed to the impl statement; it is
        // not range-checked here.
        fetchSize = rows;
        implStatement.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        // Takes effect only for SQL parsed after this call.
        escapeProcessing = enable;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.getException(6011);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public int getMaxFieldSize() throws SQLException { return 0; }
    public void setMaxFieldSize(int max) throws SQLException { }
    public int getQueryTimeout() throws SQLException { return 0; }
    public void setQueryTimeout(int seconds) throws SQLException { }
    public void setCursorName(String name) throws SQLException { throw exceptions.getException(6011); }
    public void setFetchDirection(int direction) throws SQLException { }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    /**
     * The current argument is ignored, and the open result set is always closed.
     */
    public boolean getMoreResults(int current) throws SQLException { return getMoreResults(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw exceptions.getException(6011); }
    /**
     * The key flag is ignored, and generated keys are never returned.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw exceptions.getException(6011); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw exceptions.getException(6011); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return execute(sql); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw exceptions.getException(6011); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw exceptions.getException(6011); }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public void setPoolable(boolean poolable) throws SQLException { }
    public boolean isPoolable() throws SQLException { return false; }
    public void closeOnCompletion() throws SQLException { checkOpen(); closeOnCompletion = true; }
    public boolean isCloseOnCompletion() throws SQLException { checkOpen(); return closeOnCompletion; }
}
