/*
 * Runs a statement over the connection's TDS channel and hands its results to the base statement
 * one at a time. execute sends the request, and getNextResultType reads the reply up to the next
 * result. getNextResultSet or getNextRowsAffectedCount then read from that same request, so the
 * calls must come in that order. Only the latest request is kept, and a new execute or close drops
 * what is left of its reply. In cursor mode the cursor is the single result and is reported once.
 */
package macromedia.jdbc.sybase;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseImplResultSet;
import macromedia.jdbc.base.BaseImplStatement;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.sybase.tds.SybaseTDSCancelRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSCommunication;
import macromedia.jdbc.sybase.tds.SybaseTDSCursorRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSExecuteRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSRequest;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * A Sybase statement: the SQL goes out as a language command, or with selectMethod=cursor a
 * query is read through a server cursor. Parameter markers become the names @P1, @P2, ... the
 * parameter formats give.
 */
public class SybaseImplStatement extends BaseImplStatement {

    private static String footprint = "$Revision:   1.0  $";

    SybaseTDSCommunication comm;

    private UtilByteOrderedDataReader reader;

    private UtilByteOrderedDataWriter writer;

    private SybaseTDSRequest request;

    /**
     * Set once the cursor's only result set has been reported, so the next call reports that no
     * results are left.
     */
    private boolean cursorResultGiven;

    public SybaseImplStatement(SybaseTDSCommunication comm, int resultSetType, int resultSetConcurrency,
            BaseExceptions exceptions) {
        this.comm = comm;
        this.exceptions = exceptions;
        reader = comm.createReader();
        writer = comm.getWriter();
    }

    /**
     * The SQL with each ? marker outside quotes replaced by @Pn.
     */
    private static String withParameterNames(String sql) {
        // A quote character opens a literal that the same character closes. Example: select ?, '?'
        // from t where c = ? becomes select @P1, '?' from t where c = @P2. Markers are numbered
        // from 1 in the order they appear.
        StringBuffer named = new StringBuffer();
        char quote = 0;
        int next = 1;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                named.append("@P").append(next++);
                continue;
            }
            named.append(c);
        }
        return named.toString();
    }

    public void execute() throws SQLException {
        // Drops what is left of the previous request's reply before the connection is used for a
        // new one.
        if (request != null) {
            request.discardReplyBytes();
        }
        // Only the first parameter set is used.
        BaseParameters parameters = parameterSets == null ? null : (BaseParameters) parameterSets.elementAt(0);
        String text = sql.getFormatted();
        if (parameters != null && parameters.count() > 0) {
            text = withParameterNames(text);
        }
        // A server cursor is used only when the connection asks for one and the SQL type is 1;
        // every other statement is sent directly.
        if (((SybaseImplConnection) implConnection).useServerSideCursor && sql.getType() == 1) {
            SybaseTDSCursorRequest cursor = new SybaseTDSCursorRequest(comm, reader, writer, text);
            cursor.setParameters(parameters);
            cursor.setFetchSize(getMaxRows(), fetchSize);
            cursor.openCursor(warnings);
            cursorResultGiven = false;
            request = cursor;
        } else {
            request = new SybaseTDSExecuteRequest(comm, reader, writer, text);
            request.setParameters(parameters);
            request.submitRequest();
        }
    }

    public int getNextResultType() throws SQLException {
        // With no request, returns 1, the same code the switch below uses for the end of the
        // reply; 2 means a result set and 3 an update count.
        if (request == null) {
            return 1;
        }
        if (request instanceof SybaseTDSCursorRequest) {
            if (cursorResultGiven) {
                return 1;
            }
            cursorResultGiven = true;
            return 2;
        }
        // Reads tokens until a row format, an update count or the end of the reply; server errors
        // carried in the reply are thrown from here.
        request.processReply(warnings);
        switch (request.getResultType()) {
        case SybaseTDSRequest.RESULT_SET:
            return 2;
        case SybaseTDSRequest.UPDATE_COUNT:
            return 3;
        default:
            return 1;
        }
    }

    public BaseImplResultSet getNextResultSet() throws SQLException {
        return new SybaseImplResultSet(request);
    }

    public int getNextRowsAffectedCount() throws SQLException {
        return request.getRowCount();
    }

    public BaseColumns describeColumns(BaseColumns columns) throws SQLException {
        // Before any execute, the given columns are returned unchanged.
        return request == null ? columns : request.getColumns();
    }

    public void cancel() throws SQLException {
        // Sent on a new request object; the statement's current request and its reply are not
        // touched.
        new SybaseTDSCancelRequest(comm, reader, writer).submitRequest();
    }

    public void close() throws SQLException {
        try {
            // Only a reply that has not been read to its end is discarded; request is then set to
            // null, so a later execute has nothing to drop.
            if (request != null && !reader.atEndOfReply()) {
                request.discardReplyBytes();
            }
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
        request = null;
    }
}
