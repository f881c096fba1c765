package macromedia.jdbc.sybase;

import java.sql.Connection;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseImplConnection;
import macromedia.jdbc.base.BaseImplStatement;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.sybase.tds.SybaseTDSCommunication;
import macromedia.jdbc.sybase.tds.SybaseTDSExecuteRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSLoginRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSLogoutRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSOptionCmdRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSRequest;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;
import macromedia.util.UtilTransliterator;
import macromedia.util.UtilTransliteratorForUCS2;

///////////////////////////////////////////////////////////////////////////////////
// S Y B A S E
///////////////////////////////////////////////////////////////////////////////////

public class SybaseImplConnection extends BaseImplConnection {

    private static String footprint = "$Revision:   3.18.1.1  $";

    ///////////////////////////////////////////////////////////////////////////////////

    SybaseConnection connection;

    SybaseTDSCommunication comm;

    public String database;

    boolean useServerSideCursor;

    int maxFieldSize;

    /** The isolation level last set; Sybase starts in read committed. */
    int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

    static final int defaultMaxFieldSize = Integer.MAX_VALUE;


    /**
     * Field which writes to the client buffer.
     */
    public UtilByteOrderedDataWriter writer;

    /**
     * Field for reading from the client buffer
     */
    public UtilByteOrderedDataReader reader;

    public StringBuffer procedureCreationStatement;


    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for the SybaseImplConnection object
     */
    public SybaseImplConnection(SybaseConnection connection) {
        this.connection = connection;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens the connection, logs in and sets up the session options.
     */
    public void open() throws SQLException {
        // A missing or non-numeric replyBufferSize is ignored and leaves 0 as the value passed to
        // the communication layer.
        String replyBufferSizeText = connectProps.get("replyBufferSize");
        int replyBufferSize = 0;
        if (replyBufferSizeText != null) {
            try {
                replyBufferSize = Integer.parseInt(replyBufferSizeText);
            } catch (Exception e) {
            }
        }

        String longDataCacheSizeText = connectProps.get("longDataCacheSize");
        // 2 * 1024 * 1024 = 2,097,152 bytes; a non-numeric longDataCacheSize keeps this default.
        int longDataCacheSize = 2 * 1024 * 1024; // Initialize to default 2Mb.
        if (longDataCacheSizeText != null) {
            try {
                longDataCacheSize = Integer.parseInt(longDataCacheSizeText) ;
            } catch(Exception e) {
            }
        }

        String serverName = connectProps.get("serverName");
        String portNumber = connectProps.get("portNumber");

        // comm must exist before the writer and reader are taken from it, and every request below
        // uses all three.
        comm = new SybaseTDSCommunication(serverName, portNumber, replyBufferSize, longDataCacheSize, exceptions);

        writer = comm.getWriter();
        reader = comm.createReader();

        String user = connectProps.get("user");
        String password = connectProps.get("password");
        String serverNameForLogin = connectProps.get("serverName");

        // Login has to finish before the server version and capability bits below can be read from
        // loginRequest.
        SybaseTDSLoginRequest loginRequest = new SybaseTDSLoginRequest(comm, reader, writer, user, password, serverNameForLogin);
        loginRequest.submitRequest();
        loginRequest.processReply(warnings);

        // Set the server version
        connection.setServerVersion(loginRequest.majorServerVersion, loginRequest.minorServerVersion);

        
        // A page size of zero means it has not been determined yet
        if (connection.getServerVersion() > 12.0 && connection.getPageSize() == 0)
            determineAndSetPageSize();

        SybaseTDSOptionCmdRequest optionRequest = new SybaseTDSOptionCmdRequest(comm, reader, writer);

        // Both session options are sent right after login, before the database switch and any
        // other statement.
        optionRequest.setOption((byte) 35, Boolean.TRUE, warnings);

        quotingChar = '\'';

        optionRequest.setOption((byte) 34, Boolean.TRUE, warnings);

        // databaseName must be present, since trim() is called on it; a blank value skips "use"
        // and keeps the login's database.
        database = connectProps.get("databaseName");
        if (database.trim().length() > 0) {
            // checkIdentifier throws before anything is sent if the name is not a plain or
            // delimited identifier.
            executeSQL("use " + checkIdentifier(database));
        } else {
            database = loginRequest.getDatabase();
        }

        // Read from the login reply, so this must stay after loginRequest.processReply.
        comm.supportsWideTables = loginRequest.getCapabilitiesBit(59, true);
        // The charset query in here runs through reader and writer before they get a
        // transliterator.
        setupTransliteration(warnings);

        maxFieldSize = defaultMaxFieldSize;
        // 2147483647 is sent as the text size, so long values are not cut to a smaller server
        // limit.
        executeSQL("set textsize " + maxFieldSize);

        String selectMethodString = connectProps.get("selectMethod");
        // selectMethod must be present; only "cursor", in any case, turns on server-side cursors.
        useServerSideCursor = ( selectMethodString.equalsIgnoreCase("cursor") );
    }



    /**
     * Assumes comm has been initialized
     */
    public void setupTransliteration(BaseWarnings warnings) throws SQLException {
        // The charset is looked up once per SybaseConnection and cached there; later calls reuse
        // it.
        if (connection.serverDefaultCharSet == null) {
            String sql = "select name as DEFAULT_CHARSET from master.dbo.syscharsets where ((select value from master.dbo.sysconfigures where config=131) =  master.dbo.syscharsets.id)";

            SybaseTDSExecuteRequest request = new SybaseTDSExecuteRequest(comm, reader, writer, sql);

            request.submitRequest();
            request.setProcessMode(1);
            request.processReply(warnings);

            // With no row, serverDefaultCharSet stays null and the UTF8 check below dereferences
            // it, so the query must return a row.
            if (request.getRow(null)) {
                connection.serverDefaultCharSet = (String)request.getColumnData(1);
            }    
                   
            // Leftover reply bytes are dropped so the next request on the same comm starts at a
            // fresh reply.
            request.discardReplyBytes();
        }

        try {
            comm.transliteratorForDefaultCharset = UtilTransliterator.GetNewTransliterator(connection.serverDefaultCharSet);
        } catch (UtilException e) {
            // A charset that cannot be mapped fails the connection with SQLState 08001.
            throw comm.exceptions.getException(e, "08001");
        }

        // Reader and writer share one transliterator, so reads and writes use the same charset.
        reader.setTransliterator(comm.transliteratorForDefaultCharset);
        writer.setTransliterator(comm.transliteratorForDefaultCharset);
        // The UCS-2 transliterator is created only when the server charset is UTF8; otherwise it
        // is not set here.
        if (connection.serverDefaultCharSet.equalsIgnoreCase("UTF8")) {
            comm.ucs2Transliterator = new UtilTransliteratorForUCS2();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Logs out and closes the communication channel.
     */
    public void close() throws SQLException {
        // comm.close runs even when the logout request throws.
        try {
            new SybaseTDSLogoutRequest(comm, reader, writer).submitRequest();
        } finally {
            try {
                comm.close();
            } catch (Exception e) {
                // Any failure while closing becomes a fixed driver error, and the cause is not
                // attached.
                throw exceptions.getException(7001);
            }
        }
    }


    /**
     * @return The implStatement value
     */
    protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new SybaseImplStatement(comm, resultSetType, resultSetConcurrency, exceptions);
    }

    /**
     * Does this Database Management System support Cancels of currently executing
     * statements?
     *
     * @return True if cancels are supported
     */
    public boolean supportsCancel() {
        return true;
    }

    /**
     * Gets the emptyRowInsertSyntax attribute of the SybaseImplConnection object
     *
     * @return The emptyRowInsertSyntax value
     */
    public int getEmptyRowInsertSyntax() {
        return 2;
    }

    /***** Transaction, Isolation Level, and Catalog methods *****/

    /**
     * For Sybase, begin transaction must be used to put connection into
     * transaction mode; this does that.  autocommit must already be set false.
     */
    protected void startManualTransactionMode() throws SQLException {
        executeSQL("begin transaction");
    }

    
    /**
     * For Sybase, commit/begin transaction must be used to commit a
     * transaction and start a new one; this does that.
     */
    protected void commitTransaction() throws SQLException {
        // Commit and begin go in one batch, so the connection stays in transaction mode after the
        // commit.
        executeSQL("commit transaction begin transaction");
    }

    /**
     * For Sybase, rollback/begin transaction must be used to rollback a
     * transaction and start a new one; this does that.
     */
    protected void rollbackTransaction() throws SQLException {
        // Rollback and begin go in one batch, so a new transaction is open right after the
        // rollback.
        executeSQL("rollback transaction begin transaction");
    }

    /**
     * Commits the open transaction and leaves transaction mode.
     */
    protected void stopManualTransactionMode() throws SQLException {
        // Unlike commitTransaction, no new transaction is begun here.
        executeSQL("commit transaction");
    }

    /**
     * JDBC 3.0 support.
     */
    protected void setSavepoint(String savepointName) throws SQLException {
        // The savepoint name is checked before it goes into the SQL text.
        executeSQL("save transaction " + checkIdentifier(savepointName));
    }

    /**
     * JDBC 3.0 support.
     */
    protected void rollbackTransaction(String savepointName) throws SQLException {
        executeSQL("rollback transaction " + checkIdentifier(savepointName));
    }

    /**
     * @return The current database name
     */
    protected String getCatalog() throws SQLException {
        return database;
    }

    /**
     * Any failure, including an unexpected column type, is swallowed and the page size stays 0.
     */
    protected void determineAndSetPageSize() {
        try {
        SybaseTDSExecuteRequest request = new SybaseTDSExecuteRequest(comm, reader, writer,
                                                                      "select @@maxpagesize");

        request.submitRequest();
        request.setProcessMode(1);
        request.processReply(warnings);

        if (request.getRow(null)) {
            Integer sizeAsObject = (Integer)request.getColumnData(1);
            connection.setPageSize(sizeAsObject);
        }

        request.discardReplyBytes();
        } catch (Exception e){ // Errors are ignored; the page size is left unset.
        }
    }
    
    /**
     * Switches to the given database.
     */
    protected void setCatalog(String catalogName) throws SQLException {
        // The server reports the database it switched to, which getCatalog then gives.
        String changed = executeSQL("use " + checkIdentifier(catalogName)).getDatabase();
        if (changed != null)
            database = changed;
    }

    /**
     * Accepts a regular identifier or a delimited ("..." or [...]) identifier.
     */
    private static String checkIdentifier(String name) throws SQLException {
        if (name != null) {
            String n = name.trim();
            int len = n.length();
            if (len > 1 && n.charAt(0) == '"' && n.charAt(len - 1) == '"') {
                boolean valid = true;
                for (int i = 1; i < len - 1; i++) {
                    if (n.charAt(i) == '"') {
                        if (i + 1 < len - 1 && n.charAt(i + 1) == '"') {
                            i++;
                        } else {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid) {
                    return name;
                }
            } else if (len > 1 && n.charAt(0) == '[' && n.indexOf(']') == len - 1) {
                return name;
            } else if (len > 0) {
                boolean valid = true;
                for (int i = 0; i < len; i++) {
                    char c = n.charAt(i);
                    if (!(Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$')) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    return name;
                }
            }
        }
        throw new SQLException("Invalid identifier: " + name);
    }

    /**
     * Gets the transactionIsolation attribute of the SybaseImplConnection
     * object
     *
     * @return The transactionIsolation value
     */
    protected int getTransactionIsolation() throws SQLException {
        // The level last set, read committed until one is set.
        return transactionIsolation;
    }

    /**
     * Sets the transaction isolation level.
     */
    protected void setTransactionIsolation(int level) throws SQLException {
        String statement = "set transaction isolation level ";
        // A level not listed here sends the statement with no level after it.
        switch (level) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            statement += "read uncommitted";
            break;

        case Connection.TRANSACTION_READ_COMMITTED:
            statement += "read committed";
            break;

        case Connection.TRANSACTION_REPEATABLE_READ:
            statement += "repeatable read";
            break;

        case Connection.TRANSACTION_SERIALIZABLE:
            statement += "serializable";
            break;
        }
        executeSQL(statement);
        transactionIsolation = level;
    }

    /***** Miscellaneous Support methods *****/

    /**
     * Returns true if the database has ROWID support
     *
     * @return True if RowId supported
     */
    protected boolean supportsRowId() {
        return true;
    }

    // Enable XLOB support on LONG types
    /**
     * @return True if enable Xlob on Long VarX
     */
    protected boolean enableXlobOnLongVarX() {
        return true;
    }

    /**
     * @return The aggregateFunctions value
     */
    protected String[] getAggregateFunctions() {
        // A new array is built on each call.
        return new String[] {"avg", "count", "max", "min", "sum"};
    }


    /***** Execute Sql support methods *****/

    /**
     * Executes the SQL, collecting warnings on the connection.
     */
    SybaseTDSRequest executeSQL(String sql) throws SQLException {
        return executeSQL(sql, warnings);
    }

    /**
     * Executes the SQL, collecting warnings in the given object.
     */
    SybaseTDSRequest executeSQL(String sql, BaseWarnings warnings) throws SQLException {
        // The request is returned so callers can read its results.
        SybaseTDSExecuteRequest request = new SybaseTDSExecuteRequest(comm, reader, writer, sql);
        request.submitRequest();
        request.processReply((short) 2, warnings);
        return request;
    }
}
