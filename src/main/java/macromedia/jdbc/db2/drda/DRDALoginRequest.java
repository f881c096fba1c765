/*
 * Builds and runs the login exchange of a DRDA connection. submitRequest writes an EXCSAT chained
 * to an ACCSEC, sends them and reads their reply at once, so the server class, manager levels and
 * CCSIDs the server reports are known before the second exchange is written. It then writes SECCHK
 * chained to ACCRDB and sends them, leaving their reply for the caller's processReply.
 * processCodePoint stores each reply parameter on the shared DRDACommunication or on the
 * connection and records the first security error, which DRDARequest.processReply throws once the
 * reply has been read.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LocalMessages;
import macromedia.util.UtilException;

/**
 * Logs in: EXCSAT and ACCSEC exchange attributes and choose user-and-password security, then
 * SECCHK checks the user and ACCRDB opens the database. submitRequest runs the first exchange
 * and sends the second, whose reply processReply reads.
 */
public class DRDALoginRequest extends DRDARequest {

    private static String footprint = "$Revision:   1.0  $";

    /** Security mechanism: user id and password. */
    private static final int USRIDPWD = 3;

    /** Ask for the XA manager, for a connection that takes part in XA transactions. */
    public boolean useTXNMGR;

    /**
     * The login of the session that binds the packages on servers of type 9: the packages are
     * bound in a session of their own, which takes no part in XA.
     */
    public boolean workAroundv8Bug;

    public DRDALoginRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,
            DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    /**
     * Writes a 6-byte parameter: a length of 6, the code point and one 2-byte value.
     */
    private void writeScalar2(int codePoint, int value) throws UtilException {
        writer.writeInt16(6);
        writer.writeInt16(codePoint);
        writer.writeInt16(value);
    }

    /**
     * writeCodePoint returns where the parameter starts, so writeCodePointLength can patch its
     * length once the encoded size of the string is known.
     */
    private void writeEbcdic(int codePoint, String value) throws UtilException {
        int start = writer.writeCodePoint((short) codePoint);
        writer.writeString(value);
        writer.writeCodePointLength(start);
    }

    /**
     * Fixed length 0x16 = 22 bytes: the 4-byte length and code point, plus the database name
     * padded with 0x40 bytes to 18.
     */
    private void writeRDBNAM() throws UtilException {
        writer.writeInt16(0x16);
        writer.writeInt16(0x2110);
        writer.writeFixedLengthEncodedString(implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
    }

    public void submitRequest() throws SQLException {
        try {
            // EXCSAT, chained to ACCSEC
            int dss = writer.writePacketHeader((short) 1, (short) 0x40, (short) 1);
            int command = writer.writeCodePoint((short) 0x1041);
            writeEbcdic(0x115e, "JDBC");
            // Manager-level list of 2-byte manager and level pairs; its length is patched only
            // after the optional XA pair has been written.
            int levels = writer.writeCodePoint((short) 0x1404);
            writer.writeInt16(0x1403); // AGENT
            writer.writeInt16(7);
            writer.writeInt16(0x2407); // SQLAM
            writer.writeInt16(DRDACommunication.CLIENT_SQLAM_LEVEL);
            writer.writeInt16(0x240f); // RDB
            writer.writeInt16(7);
            writer.writeInt16(0x1440); // SECMGR
            writer.writeInt16(7);
            writer.writeInt16(0x1474); // CMNTCPIP
            writer.writeInt16(5);
            // The binding session asks for no XA manager even on an XA connection, so that it
            // stays out of XA work.
            if (useTXNMGR && !workAroundv8Bug) {
                writer.writeInt16(0x1c01); // XAMGR
                writer.writeInt16(7);
            }
            writer.writeCodePointLength(levels);
            writeEbcdic(0x1147, "QDB2/JVM");
            writeEbcdic(0x116d, "JDBC");
            writeEbcdic(0x115a, "JDB03050");
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);

            // Flags 0 end the chain, so ACCSEC is the last DSS of this request.
            dss = writer.writePacketHeader((short) 1, (short) 0, (short) 2);
            command = writer.writeCodePoint((short) 0x106d); // ACCSEC
            writeScalar2(0x11a2, USRIDPWD);
            writeRDBNAM();
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
            // The first reply must be processed here, because serverClassName, which it sets,
            // decides the byte order chosen below.
            super.submitRequest();
            processReply(implConn.warnings);

            // SECCHK, chained to ACCRDB
            dss = writer.writePacketHeader((short) 1, (short) 0x40, (short) 1);
            command = writer.writeCodePoint((short) 0x106e);
            writeScalar2(0x11a2, USRIDPWD);
            writeRDBNAM();
            writeEbcdic(0x11a0, implConn.user);
            writeEbcdic(0x11a1, implConn.password);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);

            // Server OS types 3 and 8 get big-endian typed data and every other type gets the
            // little-endian type definition; writeFDODTA later writes numbers in this order.
            int serverOS = DRDACommunication.serverOSOf(comm.serverClassName);
            comm.clientLittleEndian = serverOS != 3 && serverOS != 8;
            dss = writer.writePacketHeader((short) 1, (short) 0, (short) 2);
            command = writer.writeCodePoint((short) 0x2001);
            writeRDBNAM();
            writeScalar2(0x210f, 0x2407); // RDBACCCL: SQLAM
            writeEbcdic(0x112e, "JDB03050");
            writeEbcdic(0x002f, comm.clientLittleEndian ? "QTDSQLX86" : "QTDSQL370");
            int overrides = writer.writeCodePoint((short) 0x0035);
            writeScalar2(0x119c, DRDACommunication.CLIENT_CCSID_SBC);
            writeScalar2(0x119d, DRDACommunication.CLIENT_CCSID_DBC);
            writeScalar2(0x119e, DRDACommunication.CLIENT_CCSID_MBC);
            writer.writeCodePointLength(overrides);
            // The correlation token differs from login to login, because it is built from
            // System.nanoTime in upper-case hex.
            writeEbcdic(0x2135, "JDBC." + Long.toHexString(System.nanoTime()).toUpperCase()); // CRRTKN
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        // Sends SECCHK and ACCRDB. processCodePoint handles their reply, including the cancel
        // token and the server CCSIDs, when the caller reads it.
        super.submitRequest();
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        try {
            switch (codePoint) {
            case 0x1404: // MGRLVLLS
                // Each entry takes 4 bytes, so a list of length 12 holds three manager and level
                // pairs; the levels of managers other than SQLAM and XAMGR are read and dropped.
                for (int i = 0; i < length; i += 4) {
                    int manager = reader.readUnsignedInt16();
                    int level = reader.readUnsignedInt16();
                    if (manager == 0x2407) {
                        comm.serverSQLAMLevel = level;
                    } else if (manager == 0x1c01) {
                        comm.serverXAMGRLevel = level;
                    }
                }
                return true;
            case 0x1147: // SRVCLSNM
                // Server strings are decoded with the default CCSID and trimmed of padding.
                comm.serverClassName = reader.readEncodedString(length, comm.defaultCCSIDTransliterator).trim();
                return true;
            case 0x115a: // SRVRLSLV
                comm.serverReleaseLevel = reader.readEncodedString(length, comm.defaultCCSIDTransliterator).trim();
                return true;
            case 0x112e: // PRDID
                comm.serverProductId = reader.readEncodedString(length, comm.defaultCCSIDTransliterator).trim();
                return true;
            case 0x002f: // TYPDEFNAM
                comm.serverTypdefnam = reader.readEncodedString(length, comm.defaultCCSIDTransliterator).trim();
                return true;
            case 0x119c: // CCSIDSBC
                comm.serverCCSIDSBC = reader.readUnsignedInt16();
                return true;
            case 0x119e: // CCSIDMBC
                comm.serverCCSIDMBC = reader.readUnsignedInt16();
                return true;
            case 0x2103: // RDBINTTKN
                // The token is copied whole into the connection, in an array sized by the
                // parameter length.
                implConn.cancelToken = new byte[length];
                reader.readBytes(implConn.cancelToken, 0, length);
                return true;
            case 0x11a2: // SECMEC
                boolean accepted = false;
                // The server may list several mechanisms of 2 bytes each. Login goes on if any of
                // them is USRIDPWD; otherwise an 08001 error with vendor code 7016 is recorded,
                // unless an earlier error is already kept.
                for (int i = 0; i < length; i += 2) {
                    accepted |= reader.readUnsignedInt16() == USRIDPWD;
                }
                if (!accepted && exception == null) {
                    exception = comm.exceptions.getException(DB2LocalMessages.SECMEC_INVALID, null, "08001", 7016);
                }
                return true;
            case 0x11a4: // SECCHKCD
                int code = reader.readUnsignedInt8();
                // A nonzero check code becomes an 08001 error that carries the code itself as its
                // vendor code.
                if (code != 0 && exception == null) {
                    exception = comm.exceptions.getException(securityMessage(code), null, "08001", code);
                }
                return true;
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * The DB2LocalMessages number of a SECCHKCD.
     */
    private static int securityMessage(int code) {
        // Maps each known code to its own message, for example 0x0f to PWD_INVALID; codes without
        // a case, such as 0x0a or 0x11, fall to SECTKN_INVALID.
        switch (code) {
        case 0x01: return DB2LocalMessages.DCE_INFO;
        case 0x02: return DB2LocalMessages.DCE_RETRYABLE;
        case 0x03: return DB2LocalMessages.DCE_NONRETRYABLE;
        case 0x04: return DB2LocalMessages.GSSAPI_INFO;
        case 0x05: return DB2LocalMessages.GSSAPI_RETRYABLE;
        case 0x06: return DB2LocalMessages.GSSAPI_NONRETRYABLE;
        case 0x07: return DB2LocalMessages.LOCAL_SEC_INFO;
        case 0x08: return DB2LocalMessages.LOCAL_SEC_RETRYABLE;
        case 0x09: return DB2LocalMessages.LOCAL_SEC_NONRETRYABLE;
        case 0x0e: return DB2LocalMessages.PWD_EXPIRED;
        case 0x0f: return DB2LocalMessages.PWD_INVALID;
        case 0x10: return DB2LocalMessages.PWD_MISSING;
        case 0x12: return DB2LocalMessages.UID_MISSING;
        case 0x13: return DB2LocalMessages.UID_INVALID;
        case 0x14: return DB2LocalMessages.UID_REVOKED;
        case 0x15: return DB2LocalMessages.NEW_PWD_INVALID;
        default: return DB2LocalMessages.SECTKN_INVALID;
        }
    }
}
