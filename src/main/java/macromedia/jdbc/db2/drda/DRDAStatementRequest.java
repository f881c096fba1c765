/*
 * Drives statements in one section of a package: it writes prepare, describe and parameter-data
 * commands and reads what the server returns about them. The reply loop of DRDARequest hands
 * SQLDARD, SQLCINRD and descriptor objects to processSQLDA and processFDODSC, which fill
 * columnDescriptions, the parameter infos or the list of output parameters; updateParameterData
 * then reads the output values in the order of that list. Parameter writing runs in a fixed order:
 * writeSQLDTA calls writeFDODSC, which stores each parameter's FD:OCA type in parameterTypes, and
 * then writeFDODTA, which writes the values by those types and lines up LOB values for extended
 * data. processMode, set by callers, decides what a reply updates and where the loop stops.
 */
package macromedia.jdbc.db2.drda;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import macromedia.jdbc.base.BaseCharacterStreamWrapper;
import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseInputStreamWrapper;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameterInfo;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2ImplResultSet;
import macromedia.util.UtilException;

/**
 * A request on a statement section: prepare (PRPSQLSTT), describe (DSCSQLSTT), the SQLDAs that
 * describe result columns and parameters, and the parameter data (SQLDTA).
 */
public class DRDAStatementRequest extends DRDARequest {

    private static String footprint = "$Revision:   1.0  $";

    public BaseColumns columnDescriptions;

    public BaseParameters parameterDescriptions;

    public int numResultSets;

    public DB2ImplResultSet[] resultSetArray;

    public DRDAPkgNamCsn[] packageNameCsnList;

    public boolean isCursorOpen;

    public boolean isCursorHeldOpen;

    /**
     * Reader position where the row data of the current query block ends; ensureBytes compares it
     * with the current read position.
     */
    public long queryDataEndPosition;

    public int queryDataLen;

    public DRDAParameter lobLocParam;

    public boolean useOUTOVRlob;

    public boolean hasClobColumns;

    public boolean hasLobCols;

    public boolean isStoredProcedure;

    public boolean isCachedRequest;

    public boolean continuingQuery;

    public boolean checkingForAdditionalUpdateCounts;

    public boolean reExecutingWithClobSubstitution;

    public boolean reExecutingWithParamInfos;

    /** The output parameters, in the order the server returns them. */
    public ArrayList storedProcedureParams = new ArrayList();

    /** LOB parameters sent as extended data after the SQLDTA: how many, and their positions. */
    public int lobInsertPos;

    /**
     * The 1-based parameter positions of the LOB values; only the first lobInsertPos entries are
     * filled.
     */
    public int[] lobColumns;

    public DRDAStatementRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,
            DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken) {
        super(implConn, comm, reader, writer);
        this.packageConsistencyToken = packageConsistencyToken;
    }

    public void setParameters(BaseParameters parameters) {
        parameterDescriptions = parameters;
    }

    /**
     * Forgets the results of the last execution of the prepared statement.
     */
    public void setToPrepared() {
        // Keeps the column and parameter descriptions so the statement can run again, and drops
        // only the results of the last run.
        resultType = 0;
        numResultSets = 0;
        resultSetArray = null;
        exception = null;
        checkingForAdditionalUpdateCounts = false;
        storedProcedureParams.clear();
        lobInsertPos = 0;
    }

    /**
     * Forgets everything about the statement.
     */
    public void reset() {
        // Clears everything setToPrepared clears, plus the descriptions and flags learned from the
        // prepare.
        setToPrepared();
        columnDescriptions = null;
        parameterDescriptions = null;
        isCursorOpen = false;
        hasClobColumns = false;
        hasLobCols = false;
        isStoredProcedure = false;
        queryDataEndPosition = 0;
        processMode = 0;
    }

    public void processReply(BaseWarnings warnings) throws SQLException {
        try {
            // When only more update counts were being looked for and the reply has nothing left,
            // the statement is finished with result type 1 and no object is read.
            if (checkingForAdditionalUpdateCounts && reader.atEndOfReply()) {
                checkingForAdditionalUpdateCounts = false;
                resultType = 1;
                return;
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        super.processReply(warnings);
        try {
            if (processMode == 1 && reader.atEndOfReply()) {
                // the reply held no rows: its query data ends where it does
                queryDataEndPosition = reader.getCurrentReadPosition();
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Writes the SQL text object (SQLSTT).
     */
    protected void writeSQLSTT(String sql, short flags, short correlator) throws UtilException {
        // DSS type 3 marks an object DSS, unlike the type 1 that commands use.
        int dss = writer.writePacketHeader((short) 3, flags, correlator);
        int object = writer.writeCodePoint((short) 0x2414);
        // From SQLAM level 7 the text comes after a 0 indicator byte and a 4-byte length and is
        // followed by a 0xff byte; below level 7, a 2-byte 0 and a 2-byte length come before the
        // text.
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt8(0);
            writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
            writer.writeInt8(0xff);
        } else {
            writer.writeInt16(0);
            writer.writeEncodedStringWithLength16(sql, comm.SingleByteClientTransliterator);
        }
        writer.writeCodePointLength(object);
        writer.writePacketLength(dss);
    }

    /**
     * Prepares the statement in its section.
     *
     * @param returnSQLDA reply with the description of the result columns
     * @param standalone the prepare is the whole request; otherwise a command follows in the chain
     */
    public void writePRPSQLSTT(String sql, boolean returnSQLDA, boolean standalone) throws SQLException {
        try {
            // Flags 0x50 chain the SQLSTT object that follows, which uses the same correlator 1.
            int dss = writer.writePacketHeader((short) 1, (short) 0x50, (short) 1);
            int command = writer.writeCodePoint((short) 0x200d);
            writer.writePKGNAMCSN(packageConsistencyToken);
            // Asking for the SQLDA makes the reply an SQLDARD that describes the result columns.
            // Each parameter here is 5 bytes: length, code point and one value byte.
            if (returnSQLDA) {
                writer.writeInt16(5);
                writer.writeInt16(0x2116); // RTNSQLDA
                writer.writeInt8(0xf1);
                writer.writeInt16(5);
                writer.writeInt16(0x2146); // TYPSQLDA: extended output
                writer.writeInt8(2);
            } else {
                // Without an SQLDA the prepare answers with an SQLCARD of its own, which must not
                // be taken for the update count of the command chained after it.
                sqlcardsToSkipInNextReply = 1;
            }
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
            // A standalone prepare ends the chain with flags 0; otherwise 0x40 keeps the chain
            // open for the next command.
            writeSQLSTT(sql, standalone ? (short) 0 : (short) 0x40, (short) 1);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Describes the parameters of the prepared statement.
     */
    public void writeDSCSQLSTT() throws SQLException {
        try {
            // Flags 0 make the describe the last DSS of its request.
            int dss = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
            int command = writer.writeCodePoint((short) 0x2008);
            writer.writePKGNAMCSN(packageConsistencyToken);
            writer.writeInt16(5);
            writer.writeInt16(0x2146); // TYPSQLDA: extended input
            writer.writeInt8(5);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        try {
            switch (codePoint) {
            case 0x2411: // SQLDARD
                // An SQLDARD holds an SQLCA followed by an SQLDA; with processMode 3 the loop
                // stops after it so the caller can read on later.
                processSQLCA(warnings);
                processSQLDA();
                return processMode != 3;
            case 0x2408: // SQLCARD
                // The base class handles the error and the update count; a plain SQLCARD means the
                // statement finished without a cursor.
                super.processCodePoint(length, codePoint, warnings);
                resultType = 1;
                return processMode != 3;
            case 0x240b: // SQLCINRD
                processSQLCINRD();
                return true;
            case 0x241a: // QRYDSC
                processFDODSC(length, false);
                return true;
            case 0x2205: // OPNQRYRM
                // An opened cursor sets the result type to 2, a result set.
                isCursorOpen = true;
                resultType = 2;
                return true;
            case 0x220b: // ENDQRYRM
                isCursorOpen = false;
                return true;
            case 0x215b: // QRYINSID
                // The array is sized by the object, so a QRYINSID of any length is kept whole.
                packageConsistencyToken.queryInstanceId = new byte[length];
                reader.readBytes(packageConsistencyToken.queryInstanceId, 0, length);
                return true;
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Asks for the next block of rows; only a request with an open cursor has any.
     */
    public void continueQuery(BaseWarnings warnings) throws SQLException {
    }

    /**
     * Makes sure count bytes of row data can be read. A row may be split between query blocks:
     * the bytes left in this block are then read, the next block is fetched, and they are put
     * back in front of it.
     */
    protected void ensureBytes(int count, BaseWarnings warnings) throws SQLException {
        // Bytes of row data left in the current block. This can be negative when the read position
        // has passed the end, which the Math.max below treats as 0.
        long left = queryDataEndPosition - reader.getCurrentReadPosition();
        // With enough bytes left, or nothing asked, no fetch happens. For example, count 10 with 4
        // bytes left reads those 4, fetches the next block and puts them back, so the next 10
        // bytes read span both blocks.
        if (count <= 0 || left >= count) {
            return;
        }
        try {
            byte[] partial = new byte[(int) Math.max(0, left)];
            reader.readBytes(partial, 0, partial.length);
            // A new request is needed only when the reply is used up; otherwise the next block is
            // already in this reply.
            if (reader.atEndOfReply()) {
                continueQuery(warnings);
                submitRequest();
            }
            // The reply is read under processMode 1, which lets processReply record
            // queryDataEndPosition; the caller's mode is put back afterwards.
            int mode = processMode;
            processMode = 1;
            processReply(warnings);
            processMode = mode;
            // pushBytes puts the saved bytes ahead of the new block, so the row reads as if it had
            // never been split.
            reader.pushBytes(partial);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Reads column descriptions sent for a result set of a procedure.
     */
    public void processSQLCINRD() throws UtilException {
        processSQLDA();
    }

    /**
     * Reads a 2-byte length and then that many bytes as text, with the mixed-byte or the
     * single-byte server transliterator.
     */
    private String readVariableString(boolean mixed) throws UtilException {
        int length = reader.readUnsignedInt16();
        return reader.readEncodedString(length, mixed ? comm.MixedByteServerTransliterator : comm.SingleByteServerTransliterator);
    }

    /**
     * Reads an SQLDA: the description of the result columns, or with processMode 4 of the
     * parameters.
     */
    protected void processSQLDA() throws UtilException {
        // The header group is present only from SQLAM level 7 and behind a non-0xff indicator; its
        // 12 fixed bytes and three strings are read and dropped.
        if (comm.SQLAMLevel >= 7 && reader.readUnsignedInt8() != 0xff) { // SQLDHGRP
            reader.readAndDiscardBytes(12);
            readVariableString(false);
            readVariableString(true);
            readVariableString(false);
        }
        setServerByteOrder();
        // The column count is read in server byte order.
        int count = reader.readUnsignedInt16();
        BaseColumns columns = new BaseColumns();
        for (int i = 0; i < count; i++) {
            DRDAColumn column = new DRDAColumn();
            // Set again for each column, because the previous column ended in big-endian.
            setServerByteOrder();
            column.precision = reader.readInt16();
            column.scale = reader.readInt16();
            // From SQLAM level 6 the length takes 8 bytes, before that 4; it is cut to an int for
            // fdocaLen.
            long sqlLength = comm.SQLAMLevel >= 6 ? reader.readInt64() : reader.readInt32();
            column.sqlType = reader.readUnsignedInt16();
            reader.setToBigEndian();
            column.ccsid = reader.readUnsignedInt16();
            column.type = DRDAUtil.sqlType2JdbcType(column.sqlType, column.ccsid);
            // Odd SQL types are the nullable forms: 497 gives 1 and 496 gives 0.
            column.isNullable = column.sqlType % 2;
            column.fdocaLen = (int) sqlLength;
            int parameterMode = 0;
            // The optional group gives names and labels and, in its extended part, the key flag,
            // auto-increment flag and parameter mode. Below level 7, or behind 0xff, these stay
            // unset and parameterMode stays 0.
            if (comm.SQLAMLevel >= 7 && reader.readUnsignedInt8() != 0xff) { // SQLDOPTGRP
                reader.readInt16(); // SQLUNNAMED
                // Each name arrives as a mixed-byte string and a single-byte string, which are
                // joined.
                column.name = readVariableString(true) + readVariableString(false);
                String label = readVariableString(true) + readVariableString(false);
                // An empty label becomes null.
                column.label = label.length() > 0 ? label : null;
                readVariableString(true); // SQLCOMMENTS
                readVariableString(false);
                if (reader.readUnsignedInt8() != 0xff) { // SQLUDTGRP
                    reader.readAndDiscardBytes(4);
                    readVariableString(false);
                    readVariableString(true);
                    readVariableString(false);
                    readVariableString(true);
                    readVariableString(false);
                }
                if (reader.readUnsignedInt8() != 0xff) { // SQLDXGRP
                    setServerByteOrder();
                    column.isKey = reader.readInt16() != 0;
                    reader.readInt16(); // SQLXUPDATEABLE
                    column.isAutoIncrement = reader.readInt16() != 0;
                    parameterMode = reader.readInt16();
                    reader.setToBigEndian();
                    readVariableString(false); // SQLXRDBNAM
                    readVariableString(true); // SQLXCORNAME
                    readVariableString(false);
                    String table = readVariableString(true) + readVariableString(false);
                    String schema = readVariableString(true) + readVariableString(false);
                    readVariableString(true); // SQLXNAME
                    readVariableString(false);
                    column.tableName = table;
                    column.schemaName = schema;
                }
            }
            describeColumn(column);
            // With processMode 4 the SQLDA describes parameters: each of the first count entries
            // becomes the parameter info of its position, with precision taken from the SQLDA for
            // decimals and from the length otherwise.
            if (processMode == 4 && parameterDescriptions != null && i < parameterDescriptions.count()) {
                BaseParameterInfo info = new BaseParameterInfo();
                info.sqlType = column.type;
                info.precision = column.type == Types.DECIMAL || column.type == Types.NUMERIC ? column.precision : column.fdocaLen;
                info.scale = column.scale;
                info.nullable = column.isNullable;
                info.mode = parameterMode;
                info.nativeTypeName = column.typeName;
                parameterDescriptions.setParameterInfo(i, info);
            }
            columns.add(column);
        }
        reader.setToBigEndian();
        // A parameter SQLDA leaves the column descriptions untouched.
        if (processMode != 4) {
            columnDescriptions = columns;
        }
    }

    /**
     * Works out how the column's values travel in the rows, from its SQL type and length.
     */
    private void describeColumn(DRDAColumn column) {
        // The text of every column is decoded with the mixed-byte transliterator.
        column.transliterator = comm.MixedByteServerTransliterator;
        column.displaySize = column.fdocaLen;
        switch (column.type) {
        case Types.DECIMAL:
        case Types.NUMERIC:
            // A DECIMAL of precision 7 is packed in 7 / 2 + 1 = 4 bytes and displays in 7 + 2 = 9
            // characters; a NUMERIC takes one byte per digit.
            column.fdocaLen = column.type == Types.DECIMAL ? column.precision / 2 + 1 : column.precision;
            column.displaySize = column.precision + 2;
            break;
        case Types.DOUBLE:
            // A 4-byte floating value becomes a REAL with precision 7; an 8-byte one stays DOUBLE
            // with precision 15.
            if (column.fdocaLen == 4) {
                column.type = Types.REAL;
            }
            column.precision = column.type == Types.REAL ? 7 : 15;
            break;
        case Types.INTEGER:
            column.precision = 10;
            break;
        case Types.SMALLINT:
            column.precision = 5;
            break;
        case Types.BIGINT:
            column.precision = 19;
            break;
        case Types.TIMESTAMP:
            // Timestamps carry 6 fraction digits, and their precision is the length of their text.
            column.scale = 6;
            column.precision = column.fdocaLen;
            break;
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
            column.setLongDataBuffer();
            column.precision = column.fdocaLen;
            break;
        case Types.BLOB:
        case Types.CLOB:
            hasLobCols = true;
            // hasLobCols is set for any BLOB or CLOB, but hasClobColumns only for a CLOB while
            // full-size LOBs are off.
            hasClobColumns |= column.type == Types.CLOB && !comm.enableFullSizeLobs;
            column.precision = column.fdocaLen;
            break;
        default:
            column.precision = column.fdocaLen;
        }
        column.typeName = typeName(column);
    }

    private static String typeName(DRDAColumn column) {
        boolean bits = column.ccsid == 0;
        // OR with 1 folds the nullable and not-nullable codes together, so 496 and 497 both give
        // INTEGER. A CCSID of 0 marks bit data.
        switch (column.sqlType | 1) {
        case 385: return "DATE";
        case 389: return "TIME";
        case 393: return "TIMESTAMP";
        case 405: return "BLOB";
        case 409: return "CLOB";
        case 449: return bits ? "VARCHAR () FOR BIT DATA" : "VARCHAR";
        case 453: return bits ? "CHAR () FOR BIT DATA" : "CHAR";
        case 457: return bits ? "LONG VARCHAR FOR BIT DATA" : "LONG VARCHAR";
        case 481: return column.type == Types.REAL ? "REAL" : "DOUBLE";
        case 485: return "DECIMAL";
        case 489: return "NUMERIC";
        case 493: return "BIGINT";
        case 497: return "INTEGER";
        case 501: return "SMALLINT";
        default: return null;
        }
    }

    /**
     * Reads an FD:OCA descriptor: of the rows of a result set (QRYDSC), where the column
     * descriptions are updated, or of the output parameters of a call (FDODSC).
     */
    public void processFDODSC(int length, boolean outputParameters) throws UtilException {
        // The end position lets triplets that are not read here be dropped, so the reader is left
        // just after the descriptor whatever it held.
        long end = reader.getCurrentReadPosition() + length;
        // Each triplet starts with a length, a type and an identifier byte; type 0x76 lists 3-byte
        // entries, each an FD:OCA type and a 2-byte length.
        int tripletLength = reader.readUnsignedInt8();
        int tripletType = reader.readUnsignedInt8();
        reader.readUnsignedInt8(); // identifier
        if (tripletType == 0x76 && outputParameters) {
            // One entry for each parameter; the values of input parameters come back null.
            storedProcedureParams.clear();
            // A triplet of length 9 holds (9 - 3) / 3 = 2 entries.
            int left = tripletLength - 3;
            while (left > 0) {
                int fdocaType = reader.readUnsignedInt8();
                int fdocaLength = reader.readUnsignedInt16();
                left -= 3;
                int position = storedProcedureParams.size() + 1;
                // Entries beyond the known parameters get a null output and keep only their type
                // and length; the low byte of the length is stored as the scale.
                BaseParameter output = position <= parameterDescriptions.count() ? parameterDescriptions.getOutput(position) : null;
                storedProcedureParams.add(new DRDAParameter(output, fdocaType, fdocaLength, fdocaLength & 0xff, true));
                // When one triplet is used up and more than 3 bytes remain, the next triplet
                // continues the list if it is another 0x76; a triplet of any other type ends the
                // list.
                if (left == 0 && reader.getCurrentReadPosition() + 3 < end) {
                    tripletLength = reader.readUnsignedInt8();
                    if (reader.readUnsignedInt8() != 0x76) {
                        break;
                    }
                    reader.readUnsignedInt8();
                    left = tripletLength - 3;
                }
            }
        } else if (tripletType == 0x76 && columnDescriptions != null) {
            // For a result descriptor with known columns the layout work is delegated; other
            // triplets are skipped.
            updateColumnDescriptions(0);
        }
        reader.readAndDiscardBytes((int) (end - reader.getCurrentReadPosition()));
    }

    /**
     * Takes the FD:OCA layout of each result column from the descriptor, which the server's rows
     * follow; the execute request reads it, and a query borrows one for it. LOB columns keep the
     * size their SQLDA gave.
     */
    public void updateColumnDescriptions(int scrollOption) throws UtilException {
        // The LOB precision from the SQLDA is saved first, because the delegated update rewrites
        // it from the descriptor.
        int count = columnDescriptions.count(0);
        int[] precision = new int[count];
        for (int i = 0; i < count; i++) {
            precision[i] = columnDescriptions.get(i + 1).precision;
        }
        // A temporary execute request over the same reader does the reading and writes the layout
        // straight into the shared column descriptions.
        DRDAExecuteStatementRequest layout = new DRDAExecuteStatementRequest(implConn, comm, reader, writer, null,
                packageConsistencyToken);
        layout.columnDescriptions = columnDescriptions;
        layout.updateColumnDescriptions(scrollOption);
        for (int i = 0; i < count; i++) {
            DRDAColumn column = (DRDAColumn) columnDescriptions.get(i + 1);
            if (column.type == Types.BLOB || column.type == Types.CLOB) {
                column.precision = precision[i];
                column.displaySize = precision[i];
            }
        }
    }

    /**
     * Reads the output parameter values of a call (the FDODTA of an SQLDTARD).
     */
    public void updateParameterData() throws UtilException, SQLException {
        if (storedProcedureParams.isEmpty()) {
            return;
        }
        reader.readUnsignedInt8(); // group indicator
        for (int i = 0; i < storedProcedureParams.size(); i++) {
            DRDAParameter parameter = (DRDAParameter) storedProcedureParams.get(i);
            // Odd FD:OCA types carry a null indicator byte before their value; 0xff means null,
            // and nothing more is read for that parameter.
            if ((parameter.fdocaType & 1) == 1 && reader.readUnsignedInt8() == 0xff) {
                if (parameter.parameter != null) {
                    parameter.parameter.setData((Object) null);
                }
                continue;
            }
            // A parameter with no bound output still gets a placeholder, so its value is read and
            // the stream stays aligned for the next parameter.
            if (parameter.parameter == null) {
                parameter.parameter = new BaseParameter(Types.OTHER, 0, null);
            }
            readValue(parameter);
        }
        reader.setToBigEndian();
    }

    private void readValue(DRDAParameter p) throws UtilException {
        BaseParameter out = p.parameter;
        setServerByteOrder();
        // OR with 1 treats both forms of each type alike. The first argument of setData is the
        // same type code that fdocaTypeOf maps back, such as 4 for an int.
        switch (p.fdocaType | 1) {
        case 0x03:
            out.setData(4, Integer.valueOf(reader.readInt32()));
            break;
        case 0x05:
            out.setData(3, Short.valueOf(reader.readInt16()));
            break;
        case 0x17:
            out.setData(5, Long.valueOf(reader.readInt64()));
            break;
        case 0x0b:
            out.setData(7, Double.valueOf(reader.readIEEE64BitDouble()));
            break;
        case 0x0d:
            out.setData(6, Float.valueOf(reader.readIEEE32BitFloat()));
            break;
        case 0x0f:
            // Precision sits in the high byte of the length and scale in the low byte, so
            // precision 31 gives 16 packed bytes.
            byte[] packed = new byte[((p.length >> 8) & 0xff) / 2 + 1];
            reader.readBytes(packed, 0, packed.length);
            out.setData(8, new BigDecimal(DRDAUtil.convertDRDADecimalToStringBuffer(packed, p.length & 0xff)));
            break;
        case 0x21:
            out.setData(11, java.sql.Date.valueOf(reader.readEncodedString(p.length, comm.SingleByteServerTransliterator)));
            break;
        case 0x23:
            // Server times use dots, so 12.30.45 becomes 12:30:45.
            out.setData(12, java.sql.Time.valueOf(reader.readEncodedString(p.length, comm.SingleByteServerTransliterator).replace('.', ':')));
            break;
        case 0x25:
            StringBuffer stamp = new StringBuffer(reader.readEncodedString(p.length, comm.SingleByteServerTransliterator));
            // Turns yyyy-mm-dd-hh.mm.ss.ffffff into the yyyy-mm-dd hh:mm:ss.ffffff form that
            // Timestamp.valueOf takes, by replacing the separators at 10, 13 and 16.
            stamp.setCharAt(10, ' ');
            stamp.setCharAt(13, ':');
            stamp.setCharAt(16, ':');
            out.setData(13, java.sql.Timestamp.valueOf(stamp.toString()));
            break;
        case 0x27:
        case 0x31:
        case 0x3d:
            byte[] fixed = new byte[p.length];
            reader.readBytes(fixed, 0, fixed.length);
            setBytes(out, p, fixed);
            break;
        // A LOB value carries only its 4-byte big-endian length here; its bytes come later as
        // extended data, which processEXTDTAParam reads.
        case 0xc9:
        case 0xcb:
        case 0xcd:
        case 0xcf:
            reader.setToBigEndian();
            p.lobLength = reader.readInt32();
            p.hasExtendedData = true;
            p.readExtendedData = false;
            break;
        default:
            // Variable-length values have a 2-byte big-endian length before their bytes.
            reader.setToBigEndian();
            byte[] bytes = new byte[reader.readUnsignedInt16()];
            reader.readBytes(bytes, 0, bytes.length);
            setBytes(out, p, bytes);
        }
        // Leaves the reader big-endian for whatever is read next.
        reader.setToBigEndian();
    }

    private void setBytes(BaseParameter out, DRDAParameter p, byte[] bytes) {
        int fdocaType = p.fdocaType | 1;
        // Binary FD:OCA types keep their raw bytes; any other type is decoded as text with the
        // mixed-byte transliterator.
        if (fdocaType == 0x27 || fdocaType == 0x29 || fdocaType == 0x2b) {
            out.setData(2, bytes);
        } else {
            out.setData(10, comm.MixedByteServerTransliterator.decode(bytes, 0, bytes.length));
        }
    }

    /**
     * Reads the extended data of a LOB output parameter.
     */
    public void processEXTDTAParam(DRDAParameter parameter, boolean discard) throws UtilException, SQLException {
        int length = reader.readUnsignedInt16();
        reader.readUnsignedInt16(); // EXTDTA code point
        // A plain length counts its 4 header bytes. With the high bit set, the low bits give how
        // many length bytes follow, read big-endian; for example, 0x8008 makes 8 bytes of length
        // follow.
        long dataLength = length - 4;
        if ((length & 0x8000) != 0) {
            dataLength = 0;
            for (int i = length & 0x7fff; i > 0; i--) {
                dataLength = (dataLength << 8) | reader.readUnsignedInt8();
            }
        }
        // The indicator byte of a nullable type is part of the data length, so it is read and
        // taken off the length.
        if ((parameter.fdocaType & 1) == 1) {
            reader.readUnsignedInt8();
            dataLength--;
        }
        byte[] bytes = new byte[(int) dataLength];
        reader.readBytes(bytes, 0, bytes.length);
        parameter.readExtendedData = true;
        // With discard the bytes are still read, which keeps the stream aligned, but the value is
        // not set.
        if (!discard) {
            setBytes(parameter.parameter, parameter, bytes);
        }
    }

    /** The FD:OCA type of each parameter, as the last descriptor written gave it. */
    private int[] parameterTypes;

    /** Longer values travel as LOBs, in extended data. */
    private static final int MAX_VARIABLE_LENGTH = 32767;

    /**
     * The FD:OCA type of a parameter, from its SQL type or else from its value; binary and
     * character values longer than a variable length type holds travel as LOBs.
     */
    private int fdocaTypeOf(BaseParameter p) throws SQLException {
        int sqlType = p.sqlType;
        // With no usable SQL type, the value's own kind decides: 1, 3 and 9 go as SMALLINT, 2 and
        // 14 as binary, and kinds without a case as VARCHAR.
        if (sqlType == Types.OTHER || sqlType == Types.NULL || sqlType == Types.JAVA_OBJECT) {
            switch (p.type) {
            case 1: case 3: case 9: sqlType = Types.SMALLINT; break;
            case 4: sqlType = Types.INTEGER; break;
            case 5: sqlType = Types.BIGINT; break;
            case 6: sqlType = Types.REAL; break;
            case 7: sqlType = Types.DOUBLE; break;
            case 8: sqlType = Types.DECIMAL; break;
            case 2: case 14: sqlType = Types.VARBINARY; break;
            case 11: sqlType = Types.DATE; break;
            case 12: sqlType = Types.TIME; break;
            case 13: sqlType = Types.TIMESTAMP; break;
            case 19: sqlType = Types.BLOB; break;
            case 20: sqlType = Types.CLOB; break;
            default: sqlType = Types.VARCHAR;
            }
        }
        // Binary data longer than 32767 bytes goes as a BLOB.
        if (p.data != null && (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY)
                && lengthOf(p) > MAX_VARIABLE_LENGTH) {
            sqlType = Types.BLOB;
        }
        // Text is counted at up to 3 bytes per character, so 10922 characters (32766 bytes) stay
        // VARCHAR and 10923 characters become a CLOB.
        if (p.data != null && (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR)
                && lengthOf(p) * 3 > MAX_VARIABLE_LENGTH) {
            sqlType = Types.CLOB;
        }
        // Every code returned is odd, the nullable form, which matches the null indicator that
        // writeFDODTA writes before each value.
        switch (sqlType) {
        case Types.INTEGER: return 0x03;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.BIT:
        case Types.BOOLEAN: return 0x05;
        case Types.BIGINT: return 0x17;
        case Types.REAL: return 0x0d;
        case Types.FLOAT:
        case Types.DOUBLE: return 0x0b;
        case Types.DECIMAL:
        case Types.NUMERIC: return 0x0f;
        case Types.DATE: return 0x21;
        case Types.TIME: return 0x23;
        case Types.TIMESTAMP: return 0x25;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: return 0x29;
        case Types.BLOB: return 0xc9;
        case Types.CLOB: return 0xcf;
        default: return 0x3f;
        }
    }

    /**
     * The length of a binary or character value, in bytes or characters.
     */
    private static long lengthOf(BaseParameter p) {
        if (p.data instanceof byte[]) {
            return ((byte[]) p.data).length;
        }
        if (p.data instanceof BaseInputStreamWrapper) {
            return ((BaseInputStreamWrapper) p.data).length();
        }
        if (p.data instanceof BaseCharacterStreamWrapper) {
            return ((BaseCharacterStreamWrapper) p.data).length();
        }
        // Data of any other kind counts as Long.MAX_VALUE / 4, which is large enough to force a
        // LOB yet small enough that multiplying by 3 does not overflow.
        return p.data instanceof String ? ((String) p.data).length() : Long.MAX_VALUE / 4;
    }

    /**
     * The parameter of the position: its input side, or for an output parameter its output side.
     */
    private BaseParameter parameterAt(int index) {
        BaseParameter input = parameterDescriptions.getInput(index);
        // An output-only position has no input side, so its output side is described instead.
        return input != null ? input : parameterDescriptions.getOutput(index);
    }

    private static final int DECIMAL_PRECISION = 31;

    /**
     * Writes the FD:OCA descriptor of the parameters (FDODSC).
     *
     * @param locatorsForLobs describe LOB parameters as LOB locators
     */
    protected void writeFDODSC(boolean locatorsForLobs) throws UtilException, SQLException {
        int count = parameterDescriptions.count();
        parameterTypes = new int[count];
        for (int i = 0; i < count; i++) {
            // A triplet's length is one byte, so each triplet holds at most 84 entries: 3 + 3 * 84
            // = 255. For example, 100 parameters give triplets of length 255 and 51.
            if (i % 84 == 0) {
                writer.writeInt8(3 + 3 * Math.min(84, count - i));
                writer.writeInt8(0x76);
                writer.writeInt8(0xd0);
            }
            BaseParameter p = parameterAt(i + 1);
            int fdocaType = fdocaTypeOf(p);
            parameterTypes[i] = fdocaType;
            // A LOB locator parameter, which is always the first, is described with its own type
            // and a length of 4.
            if (lobLocParam != null && i == 0) {
                writer.writeInt8(lobLocParam.fdocaType);
                writer.writeInt16(4);
            } else if (fdocaType == 0x0f) {
                // Decimals send precision 31 and the scale in place of the 2-byte length.
                writer.writeInt8(fdocaType);
                writer.writeInt8(DECIMAL_PRECISION);
                writer.writeInt8(decimalScale(p));
            } else if (locatorsForLobs && (fdocaType == 0xc9 || fdocaType == 0xcf)) {
                // As locators, BLOB and CLOB use types 0x19 and 0x1b with a length of 4.
                writer.writeInt8(fdocaType == 0xc9 ? 0x19 : 0x1b);
                writer.writeInt16(4);
            } else {
                writer.writeInt8(fdocaType);
                writer.writeInt16(fdocaLength(fdocaType));
            }
        }
        writer.writeInt8(6); // the row: one group of the parameters
        writer.writeInt8(0x71);
        writer.writeInt8(0xe4);
        writer.writeInt8(0xd0);
        writer.writeInt8(0);
        writer.writeInt8(1);
    }

    private static int fdocaLength(int fdocaType) {
        switch (fdocaType) {
        case 0x03: return 4;
        case 0x05: return 2;
        case 0x17: return 8;
        case 0x0d: return 4;
        case 0x0b: return 8;
        case 0x21: return 10;
        case 0x23: return 8;
        case 0x25: return 26;
        case 0xc9:
        case 0xcf: return 0x8004;
        // Any type without a case is described with the maximum variable length of 32767.
        default: return 32767;
        }
    }

    private int decimalScale(BaseParameter p) throws SQLException {
        // Takes the larger of the declared scale and the value's own scale, kept within 0 to 31; a
        // declared scale of 2 with the value 1.2345 gives 4.
        int scale = p.scale;
        if (p.data != null) {
            scale = Math.max(scale, p.getBigDecimal(comm.exceptions).scale());
        }
        return Math.max(0, Math.min(scale, DECIMAL_PRECISION));
    }

    /**
     * Writes the parameter values (FDODTA). LOB values are only announced by their length here;
     * their bytes follow the SQLDTA as extended data, for which lobColumns records the positions.
     */
    protected void writeFDODTA() throws UtilException, SQLException {
        int count = parameterDescriptions.count();
        lobInsertPos = 0;
        lobColumns = new int[count];
        writer.writeInt8(0); // group indicator
        for (int i = 1; i <= count; i++) {
            BaseParameter p = parameterAt(i);
            BaseParameter input = parameterDescriptions.getInput(i);
            // A missing input value, such as for an output-only parameter or a null, is sent as
            // the 0xff null indicator with no value bytes.
            if (input == null || input.data == null) {
                writer.writeInt8(0xff);
                continue;
            }
            writer.writeInt8(0);
            int fdocaType = parameterTypes[i - 1];
            // The locator parameter sends the first 4 bytes of its data unchanged.
            if (lobLocParam != null && i == 1) {
                writer.writeBytes((byte[]) p.data, 0, 4);
                continue;
            }
            // Only numbers follow the client byte order chosen at login; lengths and text are
            // written big-endian, and the order is reset after every value.
            if (comm.clientLittleEndian) {
                writer.setToLittleEndian();
            }
            switch (fdocaType) {
            case 0x03:
                writer.writeInt32(p.getInteger(comm.exceptions));
                break;
            case 0x05:
                // Booleans, parameter type 9, go as 1 or 0.
                writer.writeInt16(p.type == 9 ? (p.getBoolean(comm.exceptions) ? 1 : 0) : p.getShort(comm.exceptions));
                break;
            case 0x17:
                writer.writeInt64(p.getLong(comm.exceptions));
                break;
            case 0x0d:
                writer.writeIEEE32BitFloat(p.getFloat(comm.exceptions));
                break;
            case 0x0b:
                writer.writeIEEE64BitDouble(p.getDouble(comm.exceptions));
                break;
            case 0x0f:
                // Packed with precision 31 and the same scale the descriptor gave, so the value
                // matches its description.
                writer.writeBytes(DRDAUtil.packDecimal(p.getBigDecimal(comm.exceptions), DECIMAL_PRECISION, decimalScale(p)));
                break;
            case 0x21:
                // Date, time and timestamp text is padded with 0x20 bytes to the fixed 10, 8 or 26
                // bytes the descriptor declares.
                writer.writeFixedLengthEncodedString(p.getDate(comm.exceptions).toString(), comm.SingleByteClientTransliterator, 10, (byte) 0x20);
                break;
            case 0x23:
                writer.writeFixedLengthEncodedString(p.getTime(comm.exceptions).toString(), comm.SingleByteClientTransliterator, 8, (byte) 0x20);
                break;
            case 0x25:
                writer.writeFixedLengthEncodedString(timestampText(p.getTimestamp(comm.exceptions)), comm.SingleByteClientTransliterator, 26, (byte) 0x20);
                break;
            case 0xc9:
            case 0xcf:
                // The row carries only the 4-byte length. The encoded bytes replace the
                // parameter's own data as a stream, and the position is recorded so the extended
                // data can follow the SQLDTA.
                byte[] lob = fdocaType == 0xc9 ? p.getBytes(-1, comm.exceptions)
                        : comm.SingleByteClientTransliterator.encode(p.getString(-1, comm.exceptions));
                writer.setToBigEndian();
                writer.writeInt32(lob.length);
                input.data = new BaseInputStreamWrapper(new ByteArrayInputStream(lob), lob.length);
                lobColumns[lobInsertPos++] = i;
                break;
            case 0x29:
                byte[] bytes = p.getBytes(-1, comm.exceptions);
                writer.setToBigEndian();
                writer.writeInt16(bytes.length);
                writer.writeBytes(bytes);
                break;
            default:
                writer.setToBigEndian();
                byte[] text = comm.SingleByteClientTransliterator.encode(p.getString(-1, comm.exceptions));
                writer.writeInt16(text.length);
                writer.writeBytes(text);
            }
            writer.setToBigEndian();
        }
    }

    private static String timestampText(java.sql.Timestamp t) {
        String s = t.toString();
        // Nanoseconds are padded to 9 digits and cut to 6, so 123456789 gives 123456; the result
        // has the 26-character yyyy-mm-dd-hh.mm.ss.ffffff form.
        String nanos = String.format("%09d", t.getNanos()).substring(0, 6);
        return s.substring(0, 10) + "-" + s.substring(11, 19).replace(':', '.') + "." + nanos;
    }

    /**
     * Writes the SQLDTA object with the parameters; flags and correlator are those of its DSS.
     */
    protected void writeSQLDTA(short flags, short correlator) throws UtilException, SQLException {
        // Nests FDODSC and FDODTA inside SQLDTA; each length is patched after its contents are
        // written, inner ones first.
        int dss = writer.writePacketHeader((short) 3, flags, correlator);
        int object = writer.writeCodePoint((short) 0x2412);
        int descriptor = writer.writeCodePoint((short) 0x0010);
        // Must run before writeFDODTA, which writes the values by the parameterTypes filled here.
        writeFDODSC(false);
        writer.writeCodePointLength(descriptor);
        int data = writer.writeCodePoint((short) 0x147a);
        writeFDODTA();
        writer.writeCodePointLength(data);
        writer.writeCodePointLength(object);
        writer.writePacketLength(dss);
    }
}
