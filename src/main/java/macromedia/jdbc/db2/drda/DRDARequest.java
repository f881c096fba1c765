/*
 * Serves as the base of every DRDA request, holding the connection, the shared DRDACommunication
 * and a reader and writer. A subclass writes its commands, submitRequest sends them and receives
 * the reply, and processReply walks the reply one DDM object at a time, passing each object to the
 * overridable processCodePoint. Only the first error found on the way is kept, and it is thrown
 * after the walk, so the reply is read through before the error surfaces. Update counts come from
 * SQLCARDs; the number of leading SQLCARDs to skip is set while a request is written and takes
 * effect when its reply is read.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LocalMessages;
import macromedia.util.UtilException;

/**
 * A DRDA request and the processing of its reply. The reply is read as a flat sequence of DDM
 * objects: a reply message's parameters follow its header and are handled one by one, and
 * processCodePoint of a subclass may stop the reading where its caller wants to go on later.
 * SQLCAs become SQLExceptions or warnings, error reply messages become errors with the numbers of
 * DB2LocalMessages; an error is thrown once the reply has been read.
 */
public class DRDARequest {

    private static String footprint = "$Revision:   1.0  $";

    public DB2ImplConnection implConn;

    public DRDACommunication comm;

    public DRDAByteOrderedDataReader reader;

    public DRDAByteOrderedDataWriter writer;

    public DRDAUtil drdaUtil = new DRDAUtil();

    public DRDAPkgNamCsn packageConsistencyToken;

    /**
     * The first error found while reading a reply; processReply throws it and clears it.
     */
    public SQLException exception;

    public boolean hasWarnings;

    /**
     * Set by subclasses to steer how their replies are read and where the reading stops.
     */
    public int processMode;

    /** 1 when the request is done, 2 when a result set is open. */
    public int resultType;

    /** Whether a commit is chained to the request under autocommit. */
    public boolean chainCommit = true;

    protected StringBuffer sb = new StringBuffer();

    /** The update count (SQLERRD3) of the SQLCARD that replies to the executed command. */
    protected int numRowsAffected;

    /**
     * Whether numRowsAffected has been taken from the current reply; every submitRequest resets
     * it.
     */
    private boolean rowCountKnown;

    /** SQLCARDs that come before the one with the update count, such as a prepare's. */
    private int sqlcardsToSkip;

    /** The same for the request being written. */
    protected int sqlcardsToSkipInNextReply;

    /** The update count of the last SQLCA read. */
    private int lastUpdateCount;

    public DRDARequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,
            DRDAByteOrderedDataWriter writer) {
        this.implConn = implConn;
        this.comm = comm;
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Sends what was written; the reply is then read by this request's reader.
     */
    public void submitRequest() throws SQLException {
        try {
            writer.send();
            reader.receive();
            // Registers this reader as the one the connection is now reading from.
            comm.setCurrentReader(reader);
        } catch (UtilException e) {
            // Send and receive failures map to SQLState 08S01.
            throw comm.exceptions.getException(e, "08S01");
        }
        // The skip count written with this request applies to its reply, and the next request
        // starts again from zero.
        rowCountKnown = false;
        sqlcardsToSkip = sqlcardsToSkipInNextReply;
        sqlcardsToSkipInNextReply = 0;
    }

    public void processReply(BaseWarnings warnings) throws SQLException {
        exception = null;
        try {
            while (!reader.atEndOfReply()) {
                // Each object starts with a 2-byte length, which counts its own 4-byte header,
                // followed by a 2-byte code point.
                int length = reader.readUnsignedInt16();
                int codePoint = reader.readUnsignedInt16();
                if ((length & 0x8000) != 0) {
                    // The length field gives 4 plus the size of the extended length that follows
                    // the code point; 0x8004, without one, marks a streamed object, which runs to
                    // the end of its DSS.
                    long extended = 0;
                    // With a length of 0x8008, the loop reads the 4 bytes after the code point as
                    // a big-endian length.
                    for (int i = (length & 0x7fff) - 4; i > 0; i--) {
                        extended = (extended << 8) | reader.readUnsignedInt8();
                    }
                    length = length == 0x8004 ? reader.getRemainingDSSLength() : (int) extended;
                } else {
                    // An ordinary length of 10 leaves 10 - 4 = 6 bytes of data.
                    length -= 4;
                }
                // A false return leaves the rest of the reply unread, for a later call to continue
                // from.
                if (!processCodePoint(length, codePoint, warnings)) {
                    break;
                }
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        // The error is thrown only after the loop, so the reply is consumed to its end or to the
        // stopping point first; clearing the field before throwing lets the next reply start
        // clean.
        if (exception != null) {
            SQLException e = exception;
            exception = null;
            throw e;
        }
    }

    /**
     * Handles one object of the reply; false stops the reading.
     */
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        try {
            switch (codePoint) {
            case 0x2408: // SQLCARD
                // The end position lets any part of the SQLCA that processSQLCA did not read be
                // dropped, so the next object starts aligned.
                long end = reader.getCurrentReadPosition() + length;
                processSQLCA(warnings);
                reader.readAndDiscardBytes((int) (end - reader.getCurrentReadPosition()));
                // The post-decrement makes the skip count exact: with 1, the first SQLCARD sees 1
                // <= 0 false and leaves 0, and the second records its count. Only the first
                // counted SQLCARD of a reply sets numRowsAffected.
                if (!rowCountKnown && sqlcardsToSkip-- <= 0) {
                    numRowsAffected = lastUpdateCount;
                    rowCountKnown = true;
                }
                return true;
            // Reply messages whose parameters follow
            case 0x1443: // EXCSATRD
            case 0x14ac: // ACCSECRD
            case 0x1219: // SECCHKRM
            case 0x2201: // ACCRDBRM
            case 0x2205: // OPNQRYRM
            case 0x220b: // ENDQRYRM
            case 0x220c: // ENDUOWRM
            case 0x220e: // RSLSETRM
            case 0x2210: // INTTKNRM
            case 0x2212: // OPNQFLRM, an SQLCARD with the error follows
            case 0x2213: // SQLERRRM, an SQLCARD with the error follows
            case 0x2218: // RDBUPDRM
            case 0x0035: // TYPDEFOVR
                // These headers carry nothing of their own here; their parameters follow as
                // separate objects and are read by the same loop.
                return true;
            // Error reply messages record an 08S01 error and the reading goes on, so the rest of
            // the message, such as its SQLCARD, is still consumed.
            case 0x1232: return fail(DB2LocalMessages.PERMANENT_AGENT_ERROR); // AGNPRMRM
            case 0x121c: return fail(DB2LocalMessages.NOT_AUTH_TO_COMMAND); // CMDATHRM
            case 0x1254: return fail(DB2LocalMessages.COMMAND_CHECK_ERROR); // CMDCHKRM
            case 0x1250: return fail(DB2LocalMessages.COMMAND_NOT_SUPPORTED); // CMDNSPRM
            case 0x1218: return fail(DB2LocalMessages.MANAGER_DEPENDENCY_ERROR); // MGRDEPRM
            case 0x1210: return fail(DB2LocalMessages.MANAGER_LEVEL_CONFLICT); // MGRLVLRM
            case 0x1245: return fail(DB2LocalMessages.PROTOCOL_ERROR); // PRCCNVRM
            case 0x1251: return fail(DB2LocalMessages.PARAMETER_NOT_SUPPORTED); // PRMNSPRM
            case 0x1233: return fail(DB2LocalMessages.RESOURCE_LIMITS_REACHED); // RSCLMTRM
            case 0x124c: return fail(DB2LocalMessages.DATA_STREAM_SYNTAX_ERROR); // SYNTAXRM
            case 0x125f: return fail(DB2LocalMessages.TARGET_NOT_SUPPORTED); // TRGNSPRM
            case 0x1252: return fail(DB2LocalMessages.PARAMETER_VALUE_NOT_SUPPORTED); // VALNSPRM
            case 0x2211: return fail(DB2LocalMessages.DATABASE_NOT_FOUND); // RDBNFNRM
            case 0x1253: return fail(DB2LocalMessages.OBJECT_NOT_SUPPORTED); // OBJNSPRM
            case 0x22cb: return fail(DB2LocalMessages.DATABASE_AUTH_FAILED); // RDBATHRM
            case 0x221a: return fail(DB2LocalMessages.DATABASE_ACCESS_FAILED); // RDBAFLRM
            case 0x2204: // RDBNACRM
            case 0x2207: return fail(DB2LocalMessages.ACCRDB_FAILED); // RDBACCRM
            case 0x220a: return fail(DB2LocalMessages.DATA_DESCRIPTOR_MISMATCH); // DTAMCHRM
            case 0x220d: return fail(DB2LocalMessages.ABNORMAL_EUOW); // ABNUOWRM
            case 0x2202: return fail(DB2LocalMessages.CURSOR_PREVIOUSLY_CLOSED); // QRYNOPRM
            default:
                // Objects without a case are skipped by their length, which keeps the walk
                // aligned.
                reader.readAndDiscardBytes(length);
                return true;
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Records the error of a reply message, unless an earlier one is recorded; its parameters
     * are read on.
     */
    private boolean fail(int messageNumber) {
        if (exception == null) {
            exception = comm.exceptions.getException(messageNumber, null, "08S01", messageNumber);
        }
        return true;
    }

    /**
     * Reads an SQLCAGRP. A negative SQLCODE becomes the exception to throw, a positive one or
     * warning flags a warning.
     */
    public void processSQLCA(BaseWarnings warnings) throws SQLException {
        try {
            // 0xff is the null indicator of the SQLCA group: nothing follows, no warning or error
            // is raised, and lastUpdateCount keeps its earlier value.
            if (reader.readUnsignedInt8() == 0xff) {
                return;
            }
            // Numbers come in the server's byte order and text in big-endian, so the reader is
            // switched back after each group of numbers.
            setServerByteOrder();
            int sqlcode = reader.readInt32();
            reader.setToBigEndian();
            String sqlstate = reader.readEncodedString(5, comm.SingleByteServerTransliterator);
            reader.readAndDiscardBytes(8); // SQLERRPROC
            int[] errd = new int[6];
            String warn = "";
            String tokens = "";
            if (reader.readUnsignedInt8() != 0xff) {
                // Where SQLRDBNAME sits depends on the SQLAM level: before the SQLERRD values
                // below level 7, and after SQLWARN from level 7 on.
                if (comm.SQLAMLevel < 7) {
                    reader.readAndDiscardBytes(reader.readUnsignedInt16()); // SQLRDBNAME
                }
                setServerByteOrder();
                for (int i = 0; i < 6; i++) {
                    errd[i] = reader.readInt32();
                }
                reader.setToBigEndian();
                warn = reader.readEncodedString(11, comm.SingleByteServerTransliterator);
                if (comm.SQLAMLevel >= 7) {
                    reader.readAndDiscardBytes(reader.readUnsignedInt16()); // SQLRDBNAME
                }
                // Message tokens come as a mixed-byte part and a single-byte part. They are joined
                // and then split on U+0014 or U+00FF into arguments, and no tokens give null
                // arguments.
                tokens = reader.readEncodedString(reader.readUnsignedInt16(), comm.MixedByteServerTransliterator)
                        + reader.readEncodedString(reader.readUnsignedInt16(), comm.SingleByteServerTransliterator);
            }
            if (comm.SQLAMLevel >= 7 && reader.readUnsignedInt8() != 0xff) {
                // SQLDIAGGRP: only an SQLCARD carries one, and it is skipped with the rest of it
            }
            // SQLERRD3 is the update count; when the error group is absent, errd keeps its initial
            // zeros and the count is 0.
            lastUpdateCount = errd[2];
            String[] arguments = tokens.length() == 0 ? null : tokens.split("[\\u0014\\u00ff]");
            // A negative code becomes an error unless one is already kept. A positive code becomes
            // a warning, and so does a code of 0 whose SQLWARN string starts with W, which then
            // uses the SQLWARN message number.
            if (sqlcode < 0) {
                if (exception == null) {
                    exception = comm.exceptions.getException(sqlcode, arguments, sqlstate, sqlcode);
                }
            } else if (sqlcode > 0 || warn.startsWith("W")) {
                warnings.add(sqlcode > 0 ? sqlcode : DB2LocalMessages.SQLWARN, arguments, sqlstate, sqlcode);
                hasWarnings = true;
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Numbers in SQLCAs and data come in the byte order of the server's type definitions.
     */
    protected void setServerByteOrder() {
        if (comm.isServerBigEndianOS) {
            reader.setToBigEndian();
        } else {
            reader.setToLittleEndian();
        }
    }

    public int getResultType() {
        return resultType;
    }

    public int getNumRowsAffected() {
        return numRowsAffected;
    }

    public void clearExceptions() {
        exception = null;
    }

    /**
     * Reads and drops what is left of the reply.
     */
    public void discardReplyBytes() throws SQLException {
        try {
            reader.discardReply();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
