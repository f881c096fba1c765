/*
 * Base of all TDS requests. Subclasses write and send a message; this class reads the reply token
 * by token from the shared reader. processReply calls processReplyToken until it asks to stop or
 * the reply ends. getRow then steps through the ROW tokens of the current result, and
 * getColumnData reads column values only when asked; inRow and columnsRead track how far the
 * current row has been read. clearReplyChannel must run before a subclass writes. Server errors
 * are chained into one pending exception that is thrown at the end of reading. Parameters go out
 * as PARAMFMT and PARAMS tokens.
 */
package macromedia.jdbc.sybase.tds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.sybase.SybaseColumn;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;

/**
 * A TDS 5.0 request and the token stream of its reply: row formats and rows, DONE tokens with
 * their counts, errors and messages, environment changes and output parameters; other tokens,
 * such as the return status, are skipped.
 * processReplyToken handles one token and tells whether reading goes on; with processMode 1 the
 * reading stops at a result (a row format or an update count), with 2 it reads the whole reply.
 */
public class SybaseTDSRequest {

    private static String footprint = "$Revision:   1.0  $";

    /** resultType: a result set, an update count, the end of the reply. */
    public static final int RESULT_SET = 0;

    public static final int UPDATE_COUNT = 1;

    public static final int END = 2;

    protected SybaseTDSCommunication comm;

    protected UtilByteOrderedDataReader reader;

    protected UtilByteOrderedDataWriter writer;

    /**
     * Passed to comm.setMessageType before each send.
     */
    protected int messageType;

    /**
     * 1 stops at the first result; 2 reads the whole reply. processReply(short, ...) changes it
     * for one call only.
     */
    protected int processMode = 1;

    /**
     * Set by processReplyToken; it stays END when a reply ends without a result.
     */
    protected int resultType = END;

    /**
     * The server errors of the current reply, chained together; throwException throws them and
     * clears the field.
     */
    protected SQLException exception;

    /**
     * Formats of the current result, replaced by each row format token; null until one arrives and
     * after submitRequest.
     */
    protected SybaseColumn[] columns;

    /**
     * Formats of the output parameters; a PARAMS token fills their values.
     */
    private SybaseColumn[] parameterColumns;

    /**
     * How many columns of the current row have been read. Values lie in order in the stream, so
     * reading column k first reads every column before it.
     */
    private int columnsRead;

    /**
     * True from a ROW token until all its columns are read; while true, the next bytes are row
     * data, not a token.
     */
    private boolean inRow;

    /**
     * -1 until a DONE token with the count bit sets it.
     */
    protected int rowCount = -1;

    /**
     * The last database name from an ENVCHANGE entry of type 1.
     */
    protected String database;

    protected BaseParameters parameters;

    public SybaseTDSRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader,
            UtilByteOrderedDataWriter writer, int messageType) {
        this.comm = comm;
        this.reader = reader;
        this.writer = writer;
        this.messageType = messageType;
    }

    /**
     * Forgets the reply of an earlier submission; subclasses write and send the request.
     */
    public void submitRequest() throws SQLException {
        // Subclasses call this first. parameters and processMode are not touched, so they carry
        // over to the next submission.
        exception = null;
        resultType = END;
        rowCount = -1;
        columns = null;
        inRow = false;
    }

    public void setProcessMode(int processMode) {
        this.processMode = processMode;
    }

    public void setParameters(BaseParameters parameters) {
        this.parameters = parameters;
    }

    public int getResultType() {
        return resultType;
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Frees the connection for this request's reply: a reply another reader has not finished is
     * put aside, one of this reader's own is dropped, and the acknowledgements of cancels sent
     * before are read.
     */
    protected void clearReplyChannel() throws UtilException {
        // An unread reply of this same reader is dropped, because this request replaces it;
        // another reader's reply is buffered so its owner can still read it.
        UtilByteOrderedDataReader current = comm.currentlyRegisteredReader;
        if (current != null && !current.atEndOfReply()) {
            if (current == reader) {
                current.discardReply();
            } else {
                current.bufferReply();
            }
        }
        // A DONE-type token with bit 0x20 counts as a cancel acknowledgement. Whole replies are
        // read, and their other tokens skipped, until the cancel count reaches zero. Example: two
        // pending cancels keep this loop reading until two such tokens have been seen.
        while (comm.cancelInfo.getCancelCount() > 0) {
            reader.receive();
            while (!reader.atEndOfReply()) {
                int token = reader.readUnsignedInt8();
                if (token == 0xfd || token == 0xfe || token == 0xff) {
                    if ((readDone() & 0x20) != 0) {
                        comm.cancelInfo.decrementCancelCount();
                    }
                } else {
                    skipToken(token);
                }
            }
        }
        // From here this reader owns the reply, so the next clearReplyChannel knows whose reply is
        // pending.
        comm.currentlyRegisteredReader = reader;
    }

    public void processReply(BaseWarnings warnings) throws SQLException {
        processReply((short) processMode, warnings);
    }

    public void processReply(short mode, BaseWarnings warnings) throws SQLException {
        int savedMode = processMode;
        processMode = mode;
        // Starts as END, so a reply that ends without a result reports END.
        resultType = END;
        try {
            // A row the caller left half-read is read through first, because its remaining values
            // come before the next token.
            if (inRow) {
                finishRow();
            }
            while (!reader.atEndOfReply()) {
                if (!processReplyToken(reader.readInt8(), warnings)) {
                    break;
                }
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        } finally {
            // The caller's mode is restored even when reading fails.
            processMode = savedMode;
        }
        // Server errors are thrown only after the loop, so every message up to the stopping point
        // is collected first.
        throwException();
    }

    private void throwException() throws SQLException {
        if (exception != null) {
            SQLException e = exception;
            // Cleared before throwing so the same error is never thrown twice.
            exception = null;
            throw e;
        }
    }

    /**
     * Reads the status, transaction state and count of a DONE token and returns the status.
     */
    private int readDone() throws UtilException {
        // Example: status 0x0010 with count 3 sets rowCount to 3; without bit 0x10 the count is
        // ignored and rowCount keeps its value. The two bytes after the status are read and
        // dropped.
        int status = reader.readUnsignedInt16();
        reader.readInt16();
        int count = reader.readInt32();
        if ((status & 0x10) != 0) {
            rowCount = count;
        }
        return status;
    }

    /**
     * Handles one token of the reply; false stops the reading.
     */
    public boolean processReplyToken(byte tokenType, BaseWarnings sqlWarnings) throws SQLException {
        try {
            int token = tokenType & 0xff;
            switch (token) {
            case 0xee: // ROWFMT
            case 0x61: // ROWFMT2
                // In mode 1 this returns false and stops the reading, so the reader is left at the
                // first ROW token for getRow.
                columns = readFormats(token == 0x61);
                resultType = RESULT_SET;
                return processMode != 1;
            case 0xd1: // ROW outside of getRow: skipped
                // The row's values are read into the columns, so the stream moves past the row.
                inRow = true;
                columnsRead = 0;
                finishRow();
                return true;
            case 0xfd: // DONE
            case 0xfe: // DONEPROC
            case 0xff: // DONEINPROC
                int status = readDone();
                // Bit 0x20 marks a cancel acknowledgement and lowers the pending cancel count.
                if ((status & 0x20) != 0) {
                    comm.cancelInfo.decrementCancelCount();
                }
                // In mode 1, only a plain DONE with a count (0x10) and without bit 0x02 ends as an
                // update count; DONEPROC and DONEINPROC counts are recorded but reading goes on.
                // Example: status 0x10 gives UPDATE_COUNT, while 0x12 does not.
                if (processMode == 1 && token == 0xfd && (status & 0x10) != 0 && (status & 0x02) == 0) {
                    resultType = UPDATE_COUNT;
                    return false;
                }
                return true;
            case 0xe5: // EED
                readMessage(true, sqlWarnings);
                return true;
            case 0xaa: // ERROR
            case 0xab: // INFO
                readMessage(false, sqlWarnings);
                return true;
            case 0xe3: // ENVCHANGE
                // left counts the token's bytes. Each entry is a type byte, a new value and an old
                // value, each value with a one-byte length. Example: type 1 with new value sales
                // (5) and old value master (6) takes 3 + 5 + 6 = 14 bytes. Only type 1 is kept, as
                // the database name.
                int left = reader.readUnsignedInt16();
                while (left > 0) {
                    int type = reader.readUnsignedInt8();
                    int newLength = reader.readUnsignedInt8();
                    String newValue = reader.readString(newLength);
                    int oldLength = reader.readUnsignedInt8();
                    reader.readAndDiscardBytes(oldLength);
                    left -= 3 + newLength + oldLength;
                    if (type == 1) {
                        database = newValue;
                    }
                }
                return true;
            case 0xec: // PARAMFMT
            case 0x20: // PARAMFMT2
                // Kept for the PARAMS token that follows, which fills in their values.
                parameterColumns = readFormats(token == 0x20);
                return true;
            case 0xd7: // PARAMS
                readOutputParameters();
                return true;
            default:
                // Tokens not listed are skipped by their length, so reading continues past them.
                skipToken(token);
                return true;
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Skips a token this request does not use, by its length.
     */
    protected void skipToken(int token) throws UtilException {
        // DONE-type tokens have a fixed 8-byte body and 0x79 a 4-byte one; 0x61, 0x20 and 0x23
        // have a 4-byte length, and all others a 2-byte length. Example: length bytes that give 12
        // drop the next 12 bytes.
        switch (token) {
        case 0xfd:
        case 0xfe:
        case 0xff:
            reader.readAndDiscardBytes(8);
            break;
        case 0x79:
            reader.readAndDiscardBytes(4);
            break;
        case 0x61:
        case 0x20:
        case 0x23:
            reader.readAndDiscardBytes(reader.readInt32());
            break;
        default:
            reader.readAndDiscardBytes(reader.readUnsignedInt16());
        }
    }

    /**
     * An EED (extended error), or an ERROR or INFO token. Messages of severity above 10 are
     * errors, the others warnings.
     */
    private void readMessage(boolean extended, BaseWarnings warnings) throws UtilException {
        // Every field is read in order, even the unused ones, so the reader ends exactly after the
        // token.
        reader.readUnsignedInt16(); // length
        int number = reader.readInt32();
        reader.readUnsignedInt8(); // state
        int severity = reader.readUnsignedInt8();
        // Only an EED carries a SQL state and the status and transaction state fields.
        String sqlState = extended ? reader.readString(reader.readUnsignedInt8()) : null;
        if (extended) {
            reader.readUnsignedInt8(); // status
            reader.readUnsignedInt16(); // transaction state
        }
        String text = reader.readString(reader.readUnsignedInt16());
        reader.readString(reader.readUnsignedInt8()); // server
        reader.readString(reader.readUnsignedInt8()); // procedure
        reader.readUnsignedInt16(); // line
        // A missing state, or one not 5 characters long, is replaced: HY000 for errors and 01000
        // for warnings. Example: severity 16 with state ZZ gives HY000.
        if (sqlState == null || sqlState.length() != 5) {
            sqlState = severity > 10 ? "HY000" : "01000";
        }
        String[] arguments = {text};
        // The first error becomes the pending exception and later ones are chained to it, so the
        // caller sees all of them. Warnings are dropped when no warnings object is given.
        if (severity > 10) {
            SQLException e = comm.exceptions.getException(number, arguments, sqlState, number);
            if (exception == null) {
                exception = e;
            } else {
                exception.setNextException(e);
            }
        } else if (warnings != null) {
            warnings.add(number, arguments, sqlState, number);
        }
    }

    /**
     * Reads the formats of a row or parameter format token.
     */
    private SybaseColumn[] readFormats(boolean wide) throws UtilException {
        // The token's total length is read and not used: 4 bytes in the wide form, 2 in the narrow
        // form.
        if (wide) {
            reader.readInt32();
        } else {
            reader.readUnsignedInt16();
        }
        // The column count is 2 unsigned bytes, so 0 to 65535; zero gives an empty array.
        SybaseColumn[] formats = new SybaseColumn[reader.readUnsignedInt16()];
        for (int i = 0; i < formats.length; i++) {
            SybaseColumn column = new SybaseColumn();
            SybaseColumn.MetaData meta = column.metaData;
            meta.name = reader.readString(reader.readUnsignedInt8());
            int status;
            // The wide form also carries catalog, schema, table and column names, and its status
            // has 4 bytes instead of 1. The column name is used when the label is empty.
            if (wide) {
                meta.catalogName = reader.readString(reader.readUnsignedInt8());
                meta.schemaName = reader.readString(reader.readUnsignedInt8());
                meta.tableName = reader.readString(reader.readUnsignedInt8());
                String columnName = reader.readString(reader.readUnsignedInt8());
                if (meta.name.length() == 0) {
                    meta.name = columnName;
                }
                status = reader.readInt32();
            } else {
                status = reader.readUnsignedInt8();
            }
            // Status bit 0x20 marks the column nullable (1); otherwise it is 0.
            meta.isNullable = (status & 0x20) != 0 ? 1 : 0;
            reader.readInt32(); // user type
            meta.nativeType = reader.readUnsignedInt8();
            // readTypeInfo reads whatever length fields follow the type byte, so the locale length
            // comes next.
            readTypeInfo(column);
            reader.readAndDiscardBytes(reader.readUnsignedInt8()); // locale
            formats[i] = column;
        }
        return formats;
    }

    private void readTypeInfo(SybaseColumn column) throws UtilException {
        SybaseColumn.MetaData meta = column.metaData;
        int type = meta.nativeType;
        // Fixed-length types read no more bytes; the others read their declared length here. Each
        // case sets the JDBC type, the BaseData code, the length and the precision. An unknown
        // type fails with error 6022.
        switch (type) {
        case 48: describe(column, Types.TINYINT, 3, 1, 3); break;
        case 52: describe(column, Types.SMALLINT, 3, 2, 5); break;
        case 56: describe(column, Types.INTEGER, 4, 4, 10); break;
        case 191: describe(column, Types.BIGINT, 5, 8, 19); break;
        case 59: describe(column, Types.REAL, 6, 4, 7); break;
        case 62: describe(column, Types.DOUBLE, 7, 8, 15); break;
        case 50: describe(column, Types.BIT, 9, 1, 1); break;
        case 61: describe(column, Types.TIMESTAMP, 13, 8, 23); break;
        case 58: describe(column, Types.TIMESTAMP, 13, 4, 16); break;
        case 38:
            // The declared length picks the JDBC type: 8 is BIGINT, 4 INTEGER, 2 SMALLINT, and any
            // other length TINYINT with precision 3.
            int intLength = reader.readUnsignedInt8();
            if (intLength == 8) {
                describe(column, Types.BIGINT, 5, 8, 19);
            } else if (intLength == 4) {
                describe(column, Types.INTEGER, 4, 4, 10);
            } else {
                describe(column, intLength == 2 ? Types.SMALLINT : Types.TINYINT, 3, intLength, intLength == 2 ? 5 : 3);
            }
            break;
        case 109:
            int floatLength = reader.readUnsignedInt8();
            describe(column, floatLength == 4 ? Types.REAL : Types.DOUBLE, floatLength == 4 ? 6 : 7, floatLength,
                    floatLength == 4 ? 7 : 15);
            break;
        case 111:
            describe(column, Types.TIMESTAMP, 13, reader.readUnsignedInt8(), 23);
            break;
        case 106:
        case 108:
            int decimalLength = reader.readUnsignedInt8();
            // Precision and scale follow the length; describe also copies the precision into the
            // display size.
            meta.precision = reader.readUnsignedInt8();
            meta.scale = reader.readUnsignedInt8();
            describe(column, type == 106 ? Types.DECIMAL : Types.NUMERIC, 8, decimalLength, meta.precision);
            break;
        case 47:
        case 39:
            int charLength = reader.readUnsignedInt8();
            describe(column, type == 47 ? Types.CHAR : Types.VARCHAR, 10, charLength, charLength);
            break;
        case 45:
        case 37:
            int binaryLength = reader.readUnsignedInt8();
            describe(column, type == 45 ? Types.BINARY : Types.VARBINARY, 2, binaryLength, binaryLength);
            break;
        case 175:
            describe(column, Types.LONGVARCHAR, 10, reader.readInt32(), Integer.MAX_VALUE);
            break;
        case 225:
            describe(column, Types.LONGVARBINARY, 2, reader.readInt32(), Integer.MAX_VALUE);
            break;
        // Long columns carry a 4-byte length and a table name with a 2-byte length, which is read
        // and dropped.
        case SybaseColumn.TEXT:
        case SybaseColumn.IMAGE:
            meta.length = reader.readInt32();
            reader.readString(reader.readUnsignedInt16()); // table name
            describe(column, type == SybaseColumn.TEXT ? Types.LONGVARCHAR : Types.LONGVARBINARY, type == SybaseColumn.TEXT ? 18 : 14,
                    meta.length, Integer.MAX_VALUE);
            break;
        default:
            throw new UtilException(6022, new String[] {String.valueOf(type)});
        }
    }

    /**
     * The display size is always set to the precision, so the long types report Integer.MAX_VALUE.
     */
    private static void describe(SybaseColumn column, int jdbcType, int baseDataType, int length, int precision) {
        column.metaData.type = jdbcType;
        column.metaData.length = length;
        column.metaData.precision = precision;
        column.metaData.displaySize = precision;
        column.baseDataType = baseDataType;
    }

    /**
     * Reads the value of a column of the current row into column.data.
     */
    private void readValue(SybaseColumn column) throws UtilException {
        // Must run for columns in order, because each value's bytes follow the previous one. Fixed
        // types read a set number of bytes. The other types read a length first, and length 0 sets
        // data to null.
        int type = column.metaData.nativeType;
        Object value;
        switch (type) {
        case 48:
            // An unsigned byte is kept as a Short, because 0 to 255 does not fit a Java byte.
            value = Short.valueOf((short) reader.readUnsignedInt8());
            break;
        case 52:
            value = Short.valueOf(reader.readInt16());
            break;
        case 56:
            value = Integer.valueOf(reader.readInt32());
            break;
        case 191:
            value = Long.valueOf(reader.readInt64());
            break;
        case 59:
            value = Float.valueOf(reader.readIEEE32BitFloat());
            break;
        case 62:
            value = Double.valueOf(reader.readIEEE64BitDouble());
            break;
        case 50:
            value = Boolean.valueOf(reader.readUnsignedInt8() != 0);
            break;
        case 61:
        case 58:
            value = readDateTime(column.metaData.length);
            break;
        case 38:
            int intLength = reader.readUnsignedInt8();
            // The value's own length byte picks the width: 0 is null, 1 an unsigned byte, 2 and 4
            // signed, and any other length 8 bytes.
            value = intLength == 0 ? null : intLength == 1 ? Short.valueOf((short) reader.readUnsignedInt8())
                    : intLength == 2 ? Short.valueOf(reader.readInt16())
                    : intLength == 4 ? (Object) Integer.valueOf(reader.readInt32()) : (Object) Long.valueOf(reader.readInt64());
            break;
        case 109:
            int floatLength = reader.readUnsignedInt8();
            value = floatLength == 0 ? null : floatLength == 4 ? (Object) Float.valueOf(reader.readIEEE32BitFloat())
                    : (Object) Double.valueOf(reader.readIEEE64BitDouble());
            break;
        case 111:
            int dateLength = reader.readUnsignedInt8();
            value = dateLength == 0 ? null : readDateTime(dateLength);
            break;
        case 106:
        case 108:
            int decimalLength = reader.readUnsignedInt8();
            if (decimalLength == 0) {
                value = null;
            } else {
                // A sign byte (non-zero means negative) comes first, then the magnitude,
                // big-endian, in length - 1 bytes. Example: length 3 with bytes 1, 0x04, 0xD2 and
                // scale 2 gives -1234 unscaled, which is -12.34.
                boolean negative = reader.readUnsignedInt8() != 0;
                byte[] magnitude = new byte[decimalLength - 1];
                reader.readBytes(magnitude, 0, magnitude.length);
                BigInteger unscaled = new BigInteger(1, magnitude);
                value = new BigDecimal(negative ? unscaled.negate() : unscaled, column.metaData.scale);
            }
            break;
        case 47:
        case 39:
        case 175:
            // Type 175 has a 4-byte length and the others a 1-byte length; a length of 0 reads as
            // null.
            int charLength = type == 175 ? reader.readInt32() : reader.readUnsignedInt8();
            value = charLength == 0 ? null : reader.readString(charLength);
            break;
        case 45:
        case 37:
        case 225:
            int binaryLength = type == 225 ? reader.readInt32() : reader.readUnsignedInt8();
            byte[] bytes = null;
            // A length of 0 leaves the value null.
            if (binaryLength > 0) {
                bytes = new byte[binaryLength];
                reader.readBytes(bytes, 0, binaryLength);
            }
            value = bytes;
            break;
        case SybaseColumn.TEXT:
        case SybaseColumn.IMAGE:
            // A text pointer length of 0 means null. Otherwise the pointer and the 8 bytes after
            // it are dropped, and a 4-byte length follows. The value is copied in 8192-byte chunks
            // into a UtilPagedTempBuffer created with comm.maxMemoryPerLongDataCache. Example:
            // 20000 bytes go in as 8192, 8192 and 3616.
            int pointerLength = reader.readUnsignedInt8();
            if (pointerLength == 0) {
                value = null;
            } else {
                reader.readAndDiscardBytes(pointerLength + 8);
                int length = reader.readInt32();
                UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(comm.maxMemoryPerLongDataCache);
                byte[] chunk = new byte[8192];
                while (length > 0) {
                    int count = Math.min(chunk.length, length);
                    reader.readBytes(chunk, 0, count);
                    buffer.write(buffer.getSize(), chunk, 0, count);
                    length -= count;
                }
                value = buffer;
            }
            break;
        default:
            throw new UtilException(6022, new String[] {String.valueOf(type)});
        }
        column.data = value;
    }

    /**
     * A DATETIME: days since 1900-01-01 and 1/300 seconds since midnight; a short DATETIME: days
     * and minutes.
     */
    private Timestamp readDateTime(int length) throws UtilException {
        // One tick is 10000000 / 3 nanoseconds. Example: days 1 and ticks 300 give 300 * 10000000
        // / 3 = 1000000000 ns, so 1900-01-02 00:00:01. In the short form, both days and minutes
        // are 2 unsigned bytes.
        LocalDateTime base = LocalDateTime.of(1900, 1, 1, 0, 0);
        if (length == 4) {
            int days = reader.readUnsignedInt16();
            int minutes = reader.readUnsignedInt16();
            return Timestamp.valueOf(base.plusDays(days).plusMinutes(minutes));
        }
        int days = reader.readInt32();
        // Masked to unsigned, so the product in long is never negative.
        long ticks = reader.readInt32() & 0xffffffffL;
        return Timestamp.valueOf(base.plusDays(days).plusNanos(ticks * 10000000L / 3));
    }

    private void finishRow() throws UtilException {
        // Reads the values the caller skipped, so the reader ends after the row; with no row open
        // it only clears inRow.
        if (inRow && columns != null) {
            while (columnsRead < columns.length) {
                readValue(columns[columnsRead++]);
            }
        }
        inRow = false;
    }

    private void readOutputParameters() throws UtilException {
        // All values of the PARAMS token are read first, in format order. They are then given to
        // the output parameters in index order, so the nth output gets the nth value. Example:
        // outputs at indexes 2 and 5 receive values 0 and 1. Outputs beyond the values are left as
        // they were.
        for (int i = 0; parameterColumns != null && i < parameterColumns.length; i++) {
            readValue(parameterColumns[i]);
        }
        for (int i = 1, next = 0; parameters != null && i <= parameters.count(); i++) {
            BaseParameter output = parameters.getOutput(i);
            if (output != null && parameterColumns != null && next < parameterColumns.length) {
                SybaseColumn column = parameterColumns[next++];
                output.setData(column.baseDataType, column.data);
            }
        }
    }

    /**
     * Moves to the next row of the current result; false at its end.
     */
    public boolean getRow(BaseWarnings sqlWarnings) throws SQLException {
        try {
            // The rest of the previous row is read first, so the next byte is a token.
            finishRow();
            while (!reader.atEndOfReply()) {
                byte token = reader.readInt8();
                int type = token & 0xff;
                // A ROW token opens the next row; its values are read later, on demand.
                if (type == 0xd1) {
                    inRow = true;
                    columnsRead = 0;
                    return true;
                }
                // A new row format starts another result. The byte is pushed back so the next
                // processReply reads that token, and this result ends.
                if (type == 0xee || type == 0x61) {
                    reader.pushByte(token);
                    return false;
                }
                // Other tokens are handled in mode 2, so a DONE is recorded instead of stopping at
                // an update count.
                int savedMode = processMode;
                processMode = 2;
                processReplyToken(token, sqlWarnings);
                processMode = savedMode;
                // A DONE-type token ends the current result; its count, if any, is now in
                // rowCount.
                if (type == 0xfd || type == 0xfe || type == 0xff) {
                    break;
                }
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        // Errors read among the rows are thrown only when the result ends.
        throwException();
        return false;
    }

    /**
     * Reads the columns of the current row up to the 1-based column.
     */
    public void getColumnDataForRow(int column) throws SQLException {
        try {
            // Values are read in order, so asking for column 3 reads columns 1 to 3. Asking again
            // for an earlier column reads nothing and returns its kept value.
            while (columnsRead < column) {
                readValue(columns[columnsRead++]);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    public Object getColumnData(int column) throws SQLException {
        getColumnDataForRow(column);
        // column is 1-based, while the array is 0-based.
        return columns[column - 1].data;
    }

    public SybaseColumn getNativeColumn(int column) {
        return columns[column - 1];
    }

    /**
     * The descriptions of the result columns.
     */
    public BaseColumns getColumns() {
        BaseColumns descriptions = new BaseColumns();
        // The set is empty before any row format has arrived.
        for (int i = 0; columns != null && i < columns.length; i++) {
            descriptions.add(columns[i].metaData);
        }
        return descriptions;
    }

    /**
     * Reads past the remaining rows of the current result.
     */
    public void completeRowProcessing(BaseWarnings sqlWarnings) throws SQLException {
        // Each call reads through one row; the loop stops at a DONE-type token, the next row
        // format or the end of the reply.
        while (getRow(sqlWarnings)) {
        }
    }

    public void discardReplyBytes() throws SQLException {
        try {
            // The rest of the reply is dropped by the reader without going through
            // processReplyToken, so none of its DONE tokens or messages are handled.
            reader.discardReply();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    protected boolean hasParameters() {
        return parameters != null && parameters.count() > 0;
    }

    /**
     * The TDS type of a parameter: 0 for a stream sent as a BLOB in chunks.
     */
    private static int tdsType(BaseParameter p) {
        // Readers and input streams always go as type 36, whatever their SQL type. Numbers go as
        // 38, 109 or 108, dates and times as 111, binaries as 225, and everything else as 175.
        // Example: a VARCHAR parameter is 175.
        if (p.data instanceof InputStream || p.data instanceof Reader) {
            return 36;
        }
        switch (p.sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.BIT:
        case Types.BOOLEAN:
            return 38;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return 109;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 108;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return 111;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return 225;
        default:
            return 175;
        }
    }

    private static int intLength(BaseParameter p) {
        // BIT, BOOLEAN, TINYINT and any other type get one byte.
        switch (p.sqlType) {
        case Types.BIGINT: return 8;
        case Types.INTEGER: return 4;
        case Types.SMALLINT: return 2;
        default: return 1;
        }
    }

    /**
     * Writes the PARAMFMT token: name @Pn, status, user type, TDS type and length of each input.
     */
    protected void writeParamFormats() throws UtilException {
        // The formats are built in memory first, because the token's length prefix must be known
        // before they are written.
        ByteArrayOutputStream formats = new ByteArrayOutputStream();
        int count = 0;
        // Missing inputs are skipped but names keep the parameter index. Example: inputs 1 and 3
        // give @P1 and @P3, with a count of 2.
        for (int i = 1; i <= parameters.count(); i++) {
            BaseParameter p = parameters.getInput(i);
            if (p == null) {
                continue;
            }
            count++;
            // Uses the platform's default charset; the name holds only @, P and digits.
            byte[] name = ("@P" + i).getBytes();
            formats.write(name.length);
            formats.write(name, 0, name.length);
            formats.write(0); // status
            formats.write(new byte[4], 0, 4); // user type
            int type = tdsType(p);
            formats.write(type);
            switch (type) {
            // The length fields after the type: the integer width; 4 or 8 for floats; 8 for
            // datetimes; for decimals 17, precision 38 and the scale. Streams get 4 or 3,
            // depending on the parameter type, then two zero bytes. All other types get a 4-byte
            // maximum length.
            case 38: formats.write(intLength(p)); break;
            case 109: formats.write(p.sqlType == Types.REAL ? 4 : 8); break;
            case 111: formats.write(8); break;
            case 108: formats.write(17); formats.write(38); formats.write(scaleOf(p)); break;
            case 36: formats.write(p.data instanceof InputStream && p.type == 14 ? 4 : 3); formats.write(0); formats.write(0); break;
            default: formats.write(new byte[] {0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff}, 0, 4);
            }
            formats.write(0); // locale
        }
        writer.writeInt8(0xec);
        // The length covers the 2-byte count and the formats. Example: one INTEGER input takes
        // name length 1, name 3, status 1, user type 4, type 1, length 1 and locale 1, which is 12
        // bytes, so the length is 14.
        writer.writeInt16(formats.size() + 2);
        writer.writeInt16(count);
        writer.writeBytes(formats.toByteArray());
    }

    private static int scaleOf(BaseParameter p) {
        try {
            // With no value the declared scale is used, at least 0; otherwise the value's own
            // scale, kept between 0 and 38. A failed conversion gives 0. Example: 12.345 gives 3.
            return p.data == null ? Math.max(0, p.scale) : Math.min(38, Math.max(0, p.getBigDecimal(null).scale()));
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Writes the PARAMS token with the input values, in the formats writeParamFormats gave.
     */
    protected void writeParamData() throws UtilException {
        writer.writeInt8(0xd7);
        try {
            // The values go in the same order, with the same skips, as writeParamFormats, so each
            // one matches its format. Any conversion failure becomes error 6024.
            for (int i = 1; i <= parameters.count(); i++) {
                BaseParameter p = parameters.getInput(i);
                if (p != null) {
                    writeParameter(p);
                }
            }
        } catch (SQLException e) {
            throw new UtilException(6024);
        }
    }

    private void writeParameter(BaseParameter p) throws UtilException, SQLException {
        int type = tdsType(p);
        boolean isNull = p.data == null;
        switch (type) {
        case 38:
            int length = intLength(p);
            // Length 0 sends null; otherwise intLength gives the width. When p.type is 9 the value
            // is sent as 1 or 0 from getBoolean; otherwise it is a long cut to the width.
            writer.writeInt8(isNull ? 0 : length);
            if (!isNull) {
                long value = p.type == 9 ? (p.getBoolean(comm.exceptions) ? 1 : 0) : p.getLong(comm.exceptions);
                if (length == 8) {
                    writer.writeInt64(value);
                } else if (length == 4) {
                    writer.writeInt32((int) value);
                } else if (length == 2) {
                    writer.writeInt16((int) value);
                } else {
                    writer.writeInt8((int) value);
                }
            }
            break;
        case 109:
            boolean real = p.sqlType == Types.REAL;
            // REAL goes as 4 bytes and the other float types as 8, matching the length in the
            // format.
            writer.writeInt8(isNull ? 0 : real ? 4 : 8);
            if (!isNull && real) {
                writer.writeIEEE32BitFloat(p.getFloat(comm.exceptions));
            } else if (!isNull) {
                writer.writeIEEE64BitDouble(p.getDouble(comm.exceptions));
            }
            break;
        case 111:
            writer.writeInt8(isNull ? 0 : 8);
            if (!isNull) {
                // The value is split into whole days since 1900-01-01 and ticks of 1/300 second
                // since midnight. Example: 1900-01-02 00:00:01 gives days 1 and 1000000000 * 3 /
                // 10000000 = 300 ticks.
                LocalDateTime when = p.getTimestamp(comm.exceptions).toLocalDateTime();
                LocalDateTime day = when.toLocalDate().atStartOfDay();
                writer.writeInt32((int) java.time.temporal.ChronoUnit.DAYS.between(LocalDateTime.of(1900, 1, 1, 0, 0), day));
                writer.writeInt32((int) (java.time.Duration.between(day, when).toNanos() * 3 / 10000000L));
            }
            break;
        case 108:
            if (isNull) {
                writer.writeInt8(0);
            } else {
                // The value is set to the scale the format announced; setScale throws
                // ArithmeticException if digits would be lost. The magnitude is right-aligned in
                // 16 bytes after a sign byte, so 17 bytes in all. Example: -12.34 at scale 2 gives
                // sign 1 and 1234 in the last two bytes.
                BigDecimal value = p.getBigDecimal(comm.exceptions).setScale(scaleOf(p));
                byte[] magnitude = value.unscaledValue().abs().toByteArray();
                byte[] fixed = new byte[16];
                System.arraycopy(magnitude, Math.max(0, magnitude.length - 16), fixed, Math.max(0, 16 - magnitude.length),
                        Math.min(16, magnitude.length));
                writer.writeInt8(17);
                writer.writeInt8(value.signum() < 0 ? 1 : 0);
                writer.writeBytes(fixed);
            }
            break;
        case 36:
            // The data is copied through a SybaseTDSBlobOutputStream; a Reader is first encoded
            // with the writer's transliterator. The stream is closed after the copy, and I/O
            // failures become IO_ERROR with the exception's message.
            SybaseTDSBlobOutputStream blob = new SybaseTDSBlobOutputStream(writer);
            try {
                if (p.data instanceof Reader) {
                    writer.getTransliterator().encode((Reader) p.data, Integer.MAX_VALUE, blob);
                } else {
                    ((InputStream) p.data).transferTo(blob);
                }
                blob.close();
            } catch (java.io.IOException e) {
                throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
            }
            break;
        case 225:
            // Null binary and text go as an empty value with a 4-byte length of 0.
            byte[] bytes = isNull ? new byte[0] : p.getBytes(-1, comm.exceptions);
            writer.writeInt32(bytes.length);
            writer.writeBytes(bytes);
            break;
        default:
            byte[] text = isNull ? new byte[0] : writer.getTransliterator().encode(p.getString(-1, comm.exceptions));
            writer.writeInt32(text.length);
            writer.writeBytes(text);
        }
    }
}
