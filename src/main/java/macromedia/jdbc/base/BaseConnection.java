/*
 * Wraps a BaseImplConnection, which the subclass creates in open, and passes catalog, isolation,
 * transaction and savepoint calls to it after checking that the connection isn't closed.
 * Statements of every kind are built directly on this connection, while metadata and escape
 * translation come from factory methods a subclass can override. The class itself keeps the
 * auto-commit mode, the closed and read-only flags, and the savepoints of the current transaction,
 * a list it clears when commit, rollback or a switch to auto-commit ends the transaction. open has
 * to run first, because exceptions and implConnection stay null until then.
 */
package macromedia.jdbc.base;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * java.sql.Connection over a driver's BaseImplConnection. A driver subclass describes its
 * properties and creates its implementation connection, metadata and escape translator.
 */
public abstract class BaseConnection implements Connection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseImplConnection implConnection;

    protected BaseConnectionProperties connectProps;

    protected BaseExceptions exceptions;

    protected boolean debug;

    /** The URL the connection was opened with, if a driver opened it. */
    String url;

    private boolean prepareForXA;

    private boolean autoCommit = true;

    private boolean closed;

    private boolean readOnly;

    /**
     * Numbers savepoints from 1 and only grows, so ids stay distinct for the life of the
     * connection, even after savepoints are released.
     */
    private int savepointCounter;

    /**
     * Holds the savepoints still set in the current transaction, oldest first; rolling back to or
     * releasing a savepoint trims the end of this list.
     */
    private ArrayList<BaseSavepoint> savepoints = new ArrayList<BaseSavepoint>();

    protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfos);

    protected abstract BaseImplConnection createImplConnection(BaseConnectionProperties connectProperties)
            throws SQLException;

    /**
     * By default there is no metadata, so getMetaData throws exception 6011 unless a subclass
     * overrides this.
     */
    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties connectProperties)
            throws SQLException {
        throw exceptions.getException(6011);
    }

    public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
        // A subclass may return its own translator, and nativeSQL uses whatever this returns.
        return new BaseEscapeTranslator();
    }

    public BaseDriverPropertyInfos getPropertyInfos() {
        // Each call returns a new set, filled in by the subclass.
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        getImplPropertyInfo(infos);
        return infos;
    }

    /**
     * Marks the connection as one for an XA data source; must come before open.
     */
    public void prepareForXA() {
        prepareForXA = true;
    }

    public void open(BaseConnectionProperties props, BaseExceptions exceptions, boolean debug) throws SQLException {
        this.connectProps = props;
        this.exceptions = exceptions;
        this.debug = debug;
        // The implementation connection receives the properties, the exceptions, a warnings list
        // built from the same messages and the XA flag before its own open runs, so it can use all
        // of them while it connects.
        implConnection = createImplConnection(props);
        implConnection.connectProps = props;
        implConnection.exceptions = exceptions;
        implConnection.warnings = new BaseWarnings(exceptions.getMessages());
        implConnection.isXAConnection = prepareForXA;
        implConnection.open();
    }

    String getURL() {
        return url;
    }

    void checkOpen() throws SQLException {
        // Every method that checks fails with exception 6009 once close has run; getWarnings,
        // setReadOnly, isValid and a few others skip this check.
        if (closed) {
            throw exceptions.getException(6009);
        }
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return new BaseStatement(this, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return new BasePreparedStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return new BaseCallableStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        BaseEscapeTranslator translator = createEscapeTranslator();
        // Creates an implementation statement only so that the translator has one to work with,
        // then formats the SQL through BaseSQL with the server's quoting character.
        translator.implStatement = implConnection.createImplStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        translator.implStatement.setup(implConnection, implConnection.warnings);
        return new BaseSQL(sql, 0, implConnection.quotingChar, translator, exceptions).getFormatted();
    }

    public void setAutoCommit(boolean on) throws SQLException {
        checkOpen();
        // Asking for the current mode again does nothing, so no transaction is started or ended.
        if (on == autoCommit) {
            return;
        }
        if (on) {
            // Turning auto-commit on ends the manual transaction, so its savepoints are forgotten;
            // autoCommit changes only after the implementation call returns, so a failure keeps
            // the old mode.
            savepoints.clear();
            implConnection.stopManualTransactionMode();
        } else {
            implConnection.startManualTransactionMode();
        }
        autoCommit = on;
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    public void commit() throws SQLException {
        checkOpen();
        // In auto-commit mode, commit does nothing instead of throwing, and rollback below behaves
        // the same way.
        if (!autoCommit) {
            savepoints.clear();
            implConnection.commitTransaction();
        }
    }

    public void rollback() throws SQLException {
        checkOpen();
        if (!autoCommit) {
            savepoints.clear();
            implConnection.rollbackTransaction();
        }
    }

    public void close() throws SQLException {
        if (!closed) {
            // The flag is set before the implementation closes, so a failure there still leaves
            // this connection closed, and a second close does nothing.
            closed = true;
            implConnection.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // Each call creates new metadata objects through the subclass's factory.
        return new BaseDatabaseMetaData(this, createImplDatabaseMetaData(connectProps));
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        // The flag is only stored here: nothing passes it to the implementation connection, and it
        // can be set on a closed connection.
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        implConnection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        checkOpen();
        return implConnection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        implConnection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return implConnection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        // Reads the implementation's warnings without an open check.
        return implConnection.warnings.get();
    }

    public void clearWarnings() throws SQLException {
        implConnection.warnings.clear();
    }

    public Savepoint setSavepoint() throws SQLException {
        // The pre-increment numbers the first savepoint 1, the next 2, and so on.
        return setSavepoint(new BaseSavepoint(++savepointCounter, null, exceptions));
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return setSavepoint(new BaseSavepoint(++savepointCounter, name, exceptions));
    }

    /**
     * Sets the savepoint; a savepoint set before it is first released implicitly, for servers
     * that keep only one.
     */
    private Savepoint setSavepoint(BaseSavepoint savepoint) throws SQLException {
        checkOpen();
        if (!savepoints.isEmpty()) {
            // The server releases only the newest savepoint, but that savepoint stays in the list,
            // so findSavepoint still accepts it.
            implConnection.implicitReleaseSavepoint(savepoints.get(savepoints.size() - 1).getServerName());
        }
        implConnection.setSavepoint(savepoint.getServerName());
        savepoints.add(savepoint);
        return savepoint;
    }

    /**
     * The position of a savepoint of this connection that is still set.
     */
    private int findSavepoint(Savepoint savepoint) throws SQLException {
        checkOpen();
        // indexOf compares with equals, and a savepoint that was released or rolled past is no
        // longer in the list, which gives exception 6018.
        int index = savepoints.indexOf(savepoint);
        if (index < 0) {
            throw exceptions.getException(6018);
        }
        return index;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        int index = findSavepoint(savepoint);
        implConnection.rollbackTransaction(savepoints.get(index).getServerName());
        // The savepoint itself stays set: with A, B and C set, rolling back to B leaves A and B.
        savepoints.subList(index + 1, savepoints.size()).clear();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        int index = findSavepoint(savepoint);
        implConnection.releaseSavepoint(savepoints.get(index).getServerName());
        // Releasing removes the savepoint and every later one: releasing B when A, B and C are set
        // leaves A.
        savepoints.subList(index, savepoints.size()).clear();
    }

    public boolean isValid(int timeout) throws SQLException {
        // The timeout is ignored: only the local closed flag is checked, with no call to the
        // implementation.
        return !closed;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object can be unwrapped; the implementation connection isn't offered.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.getException(6011);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * The holdability overloads ignore holdability and create the same statements as the methods
     * they call.
     */
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return createStatement(type, concurrency); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return prepareStatement(sql, type, concurrency); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return prepareCall(sql, type, concurrency); }
    /**
     * Requests for generated keys throw exception 6011, like the other unsupported features below.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw exceptions.getException(6011); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw exceptions.getException(6011); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw exceptions.getException(6011); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw exceptions.getException(6011); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw exceptions.getException(6011); }
    public void setHoldability(int holdability) throws SQLException { throw exceptions.getException(6011); }
    /**
     * Always reports CLOSE_CURSORS_AT_COMMIT, which can't change because setHoldability throws.
     */
    public int getHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public Clob createClob() throws SQLException { throw exceptions.getException(6011); }
    public Blob createBlob() throws SQLException { throw exceptions.getException(6011); }
    public NClob createNClob() throws SQLException { throw exceptions.getException(6011); }
    public SQLXML createSQLXML() throws SQLException { throw exceptions.getException(6011); }
    /**
     * Client info can't be set, and reading it gives null or an empty Properties.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { return null; }
    public Properties getClientInfo() throws SQLException { return new Properties(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw exceptions.getException(6011); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw exceptions.getException(6011); }
    public void setSchema(String schema) throws SQLException { throw exceptions.getException(6011); }
    public String getSchema() throws SQLException { return null; }
    /**
     * The executor is ignored, and the connection closes on the calling thread.
     */
    public void abort(Executor executor) throws SQLException { close(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw exceptions.getException(6011); }
    /**
     * 0 is the JDBC value for no timeout.
     */
    public int getNetworkTimeout() throws SQLException { return 0; }
}
