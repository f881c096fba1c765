/*
 * Writes DRDA requests for binding SQL statements into a package on the server: a start command,
 * one statement command per SQL text, an end command and a drop command, and reads the replies
 * through processCodePoint. Every command carries the same packageConsistencyToken, which
 * setPackageName names and writeBNDSQLSTT updates with each statement's section number. Each write
 * method opens a packet header and a code point, writes fixed entries, then closes the code point
 * before the packet using the locations those opening calls returned. Parameter descriptions
 * handed to writeBNDSQLSTT are kept in a public field so that writeSQLSTTVRB can encode them.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LocalMessages;
import macromedia.util.UtilException;

public class DRDABindRequest extends DRDARequest {

    private static String footprint = "$Revision:   3.9.1.1  $";

    protected String packageName = null;
    /**
     * Shared by every write method; its package name comes from setPackageName and its section
     * number from writeBNDSQLSTT.
     */
    protected DRDAPkgNamCsn packageConsistencyToken;
    protected String isolationLevel;
    protected String defaultQualifier;
    protected String packageOwner;
    protected String collectionId;
    protected String packageVersion;
    protected int dynamicSections;
    protected boolean replace;

    public BaseParameters parameterDescriptions;

    /**
     * Stores the bind options and builds the token with section number 1; the sectionNum argument
     * is not stored.
     */
    public DRDABindRequest(DB2ImplConnection conn, DRDACommunication comm,
            DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer,
            String sectionNum, String collectionID, String isoLevel, String defaultQual,
            String packageOwner, String packageVersion, boolean replace) {
        super(conn, comm, reader, writer);

        this.collectionId = collectionID;
        this.isolationLevel = isoLevel;
        this.defaultQualifier = defaultQual;
        this.packageOwner = packageOwner;
        this.packageVersion = packageVersion;
        this.replace = replace;
        // packageName is still null here, so the token has no name until setPackageName runs,
        // which has to happen before any write method.
        packageConsistencyToken = new DRDAPkgNamCsn(conn.databaseName,
                                                    this.collectionId,
                                                    packageName,
                                                    1,
                                                    null);
    }

    /**
     * Keeps the field and the token in step, since the write methods read the name only from the
     * token.
     */
    public void setPackageName(String name) {
        packageName = name;
        packageConsistencyToken.setPackageName(name);
    }

    /**
     * Writes fixed-size entries as length, code point, value, where the length counts its own two
     * bytes and the code point's two, so a 16-bit value gives 6. Optional entries depend on
     * SQLAMLevel, serverOS, defaultQualifier, packageOwner and replace.
     */
    public void writeBGNBND() throws UtilException {
        int commandLenLoc = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
        int commandLoc = writer.writeCodePoint((short) 0x2002);
        // 0x16 is 22: 4 header bytes plus the database name padded with 0x40 bytes to exactly 18.
        writer.writeInt16(0x16);
        writer.writeInt16(0x2110);
        writer.writeFixedLengthEncodedString(implConn.databaseName,
                                             comm.defaultCCSIDTransliterator,
                                             18,
                                             (byte) 0x40);
        writer.writePKGNAMCT(packageConsistencyToken);

        // Write package version
        if (comm.SQLAMLevel >= 6 && comm.serverOS == 3) {
            int pkgVersion = writer.writeCodePoint((short) 0x1144);
            writer.writeString(packageVersion);
            writer.writeCodePointLength(pkgVersion);

            if (replace) {
                int pkgVersionCI = writer.writeCodePoint((short) 0x212d);
                writer.writeString(packageVersion);
                writer.writeCodePointLength(pkgVersionCI);
            }
        }

        writer.writeInt16(6);
        writer.writeInt16(0x211b);
        writer.writeInt16(0x241C);
        writer.writeInt16(0x6);
        writer.writeInt16(0x211d);
        writer.writeInt16(0x2422);
        writer.writeInt16(0x6);
        writer.writeInt16(0x2130);
        writer.writeInt16(0x243A);

        // Every serverOS except 8 gets this extra 6-byte entry.
        if (comm.serverOS != 8) {
            writer.writeInt16(6);
            writer.writeInt16(0x2106);
            writer.writeInt16(0x1f);
        }

        // Omitted when null; otherwise padded to 18 bytes like the database name, giving the same
        // 22-byte length.
        if (defaultQualifier != null) {
            writer.writeInt16(0x16);
            writer.writeInt16(0x2128);
            writer.writeFixedLengthEncodedString(defaultQualifier,
                                                 comm.defaultCCSIDTransliterator,
                                                 18,
                                                 (byte) 0x40);
        }
        writer.writeInt16(6);
        writer.writeInt16(0x212f);
        writer.writeInt16(1);

        writer.writeInt16(6);
        writer.writeInt16(0x211e);
        writer.writeInt16(0x2425);

        writer.writeInt16(6);
        writer.writeInt16(0x2125);
        writer.writeInt16(0x2432);

        // Matched case-insensitively, so "cs" and "CS" give 0x2442, and "NC" and "NO" give the
        // same value. Any other text throws, and a null isolationLevel throws a
        // NullPointerException at the first comparison.
        short isoLev;
        if (isolationLevel.equalsIgnoreCase("CHG")) {
            isoLev = (short) 0x2441;
        } else if (isolationLevel.equalsIgnoreCase("CS")) {
            isoLev = (short) 0x2442;
        } else if (isolationLevel.equalsIgnoreCase("ALL")) {
            isoLev = (short) 0x2443;
        } else if (isolationLevel.equalsIgnoreCase("RR")) {
            isoLev = (short) 0x2444;
        } else if (isolationLevel.equalsIgnoreCase("NC") || isolationLevel.equalsIgnoreCase("NO")) {
            isoLev = (short) 0x2445;
        } else {
            throw new UtilException(DB2LocalMessages.INVALID_TRANSACTION_LEVEL, new String[] { isolationLevel });
        }
        writer.writeInt16(6);
        writer.writeInt16(0x2124);
        writer.writeInt16(isoLev);

        writer.writeInt16(6);
        writer.writeInt16(0x211C);
        if (replace) {
            // REPLACE
            writer.writeInt16(0x241F);
        } else {
            // ADD
            writer.writeInt16(0x2420);
        }

        // Variable length, so its length is filled in through writeCodePointLength instead of
        // being written up front.
        if (packageOwner != null) {
            int packageOwnerLoc = writer.writeCodePoint((short) 0x2131);
            writer.writeString(packageOwner);
            writer.writeCodePointLength(packageOwnerLoc);
        }

        writer.writeInt16(6);
        writer.writeInt16(0x2132);
        writer.writeInt16(0x2417);

        writer.writeInt16(6);
        writer.writeInt16(0x2129);
        writer.writeInt16(0x2438);

        writer.writeInt16(6);
        writer.writeInt16(0x2122);
        writer.writeInt16(0x2429);

        writer.writeInt16(6);
        writer.writeInt16(0x2121);
        writer.writeInt16(0x243C);

        writer.writeInt16(6);
        writer.writeInt16(0x2120);
        writer.writeInt16(0x2426);

        writer.writeInt16(6);
        writer.writeInt16(0x2123);
        writer.writeInt16(0x242E);

        // A one-byte value, hence length 5 (4 header bytes plus 1).
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt16(5);
            writer.writeInt16(0x2167);
            writer.writeInt8(0xF3);
        }

        // Closes the inner code point before the packet so both lengths cover everything written
        // since their opening calls.
        writer.writeCodePointLength(commandLoc);
        writer.writePacketLength(commandLenLoc);
    }

    /**
     * Writes up to three packets: the command, the SQL text, and the parameter descriptions when
     * paramDescs is not null.
     */
    public void writeBNDSQLSTT(String sql, int sectionNum, BaseParameters paramDescs)
            throws UtilException {

        // Kept in a field because writeSQLSTTVRB takes no arguments and reads the descriptions
        // from here.
        parameterDescriptions = paramDescs;

        int commandLenLoc = writer.writePacketHeader((short) 1, (short) 0x50, (short) 1);
        int commandLoc = writer.writeCodePoint((short) 0x2004);
        writer.writeInt16(0x16);
        writer.writeInt16(0x2110);
        writer.writeFixedLengthEncodedString(implConn.databaseName,
                                             comm.defaultCCSIDTransliterator,
                                             18,
                                             (byte) 0x40);
        // Each statement sets its own section number in the shared token before the token is
        // written.
        packageConsistencyToken.setSectionNumber(sectionNum);
        writer.writePKGNAMCSN(packageConsistencyToken);
        // 8 is 4 header bytes plus the 32-bit section number.
        writer.writeInt16(8);
        writer.writeInt16(0x2117);
        writer.writeInt32(sectionNum);
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt16(6);
            writer.writeInt16(0x2126);
            writer.writeInt16(0x2436);
        }

        writer.writeCodePointLength(commandLoc);
        writer.writePacketLength(commandLenLoc);
        int sqlstt_objdss = 0;
        // The text packet's header uses 0x50, like the command's header, only when a description
        // packet follows it; with no descriptions it uses 0.
        if (paramDescs != null) {
            sqlstt_objdss = writer.writePacketHeader((short) 3, (short) 0x50, (short) 1);
        } else {
            sqlstt_objdss = writer.writePacketHeader((short) 3, (short) 0, (short) 1);
        }

        int sqlstt = writer.writeCodePoint((short) 0x2414);
        // From SQLAM level 7 on, the text is framed by null indicators, as for EXCSQLIMM.
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt8(0);
        }
        writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
        if (comm.SQLAMLevel >= 7) {
            writer.writeInt8(0xff);
        }
        writer.writeCodePointLength(sqlstt);
        writer.writePacketLength(sqlstt_objdss);
        // The description packet is written only when parameter descriptions were given.
        if (paramDescs != null) {
            int sqldtaLenLoc = writer.writePacketHeader((short) 3, (short) 0, (short) 1);
            int sqldtaLoc = writer.writeCodePoint((short) 0x2419);
            writeSQLSTTVRB();
            writer.writeCodePointLength(sqldtaLoc);
            writer.writePacketLength(sqldtaLenLoc);
        }
    }

    /**
     * endOption goes out unchanged as a 16-bit value in a 6-byte entry.
     */
    public void writeENDBND(int endOption) throws UtilException {

        int commandLenLoc = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
        int commandLoc = writer.writeCodePoint((short) 0x2009);
        writer.writeInt16(0x16);
        writer.writeInt16(0x2110);
        writer.writeFixedLengthEncodedString(implConn.databaseName,
                                             comm.defaultCCSIDTransliterator,
                                             18,
                                             (byte) 0x40);
        writer.writePKGNAMCT(packageConsistencyToken);
        writer.writeInt16(6);
        writer.writeInt16(0x2127);
        writer.writeInt16(endOption);
        writer.writeCodePointLength(commandLoc);
        writer.writePacketLength(commandLenLoc);
    }

    /**
     * Uses writePKGNAM, not writePKGNAMCT, and writes packageVersion whatever the SQLAM level or
     * serverOS, unlike writeBGNBND.
     */
    public void writeDRPPKG() throws UtilException {

        int commandLenLoc = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
        int commandLoc = writer.writeCodePoint((short) 0x2007);
        writer.writeInt16(0x16);
        writer.writeInt16(0x2110);
        writer.writeFixedLengthEncodedString(implConn.databaseName,
                                             comm.defaultCCSIDTransliterator,
                                             18,
                                             (byte) 0x40);
        writer.writePKGNAM(packageConsistencyToken);
        int sqlcvc = writer.writeCodePoint((short) 0x1144);
        writer.writeString(packageVersion);
        writer.writeCodePointLength(sqlcvc);
        writer.writeCodePointLength(commandLoc);
        writer.writePacketLength(commandLenLoc);
    }

    /**
     * Returns true when this class handled the code point; code points it does not list go to the
     * superclass.
     */
    public boolean processCodePoint(int byteCount, int codePoint, BaseWarnings currentWarning)
            throws SQLException {
        try {

            switch (codePoint) {
                // The body of these code points is read and dropped so the reader stays aligned
                // with the next code point.
                case 0x2F:
                case 0x35:
                    reader.readAndDiscardBytes(byteCount);
                    return true;

                case 0x2206:
                    // These three cases only record an exception in the field and read no body
                    // bytes.
                    exception = comm.exceptions.getException(DB2LocalMessages.BIND_PROCESS_NOT_ACTIVE);
                    return true;

                case 0x2208:
                    exception = comm.exceptions.getException(DB2LocalMessages.BEGIN_BIND_FAILED);
                    return true;

                case 0x2209:
                    exception = comm.exceptions.getException(DB2LocalMessages.BIND_PROCESS_ACTIVE);
                    return true;

                // Accepted with no action and no bytes read.
                case 0x2218:
                    return true;

                default:
                    return super.processCodePoint(byteCount, codePoint, currentWarning);
            }

        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Byte order is switched to little-endian for every serverOS except 3 and 8, with each
     * parameter's string always written big-endian. Byte order is reset to big-endian after the
     * loop so later packets are not affected.
     */
    private void writeSQLSTTVRB() throws UtilException {
        try {
            if (comm.serverOS != 3 && comm.serverOS != 8) {
                writer.setToLittleEndian();
            }

            // The count is written first so the parameter entries that follow can be split apart;
            // zero parameters write only this count.
            writer.writeInt16(parameterDescriptions.count());

            for (int i = 0; i < parameterDescriptions.count(); i++) {
                // Parameters are fetched with 1-based indexes, so loop index 0 asks for parameter
                // 1.
                BaseParameter param = parameterDescriptions.get(i + 1, 1);
                writer.writeInt16(0);
                writer.writeInt16(0);
                // From SQLAM level 6 this field is 8 bytes wide, before that 4; either way
                // Types.OTHER gets 0 and all other types 44.
                if (comm.SQLAMLevel >= 6) {
                    if (param.sqlType == Types.OTHER) {
                        writer.writeInt64(0);
                    } else {
                        writer.writeInt64(44);
                    }
                } else {
                    if (param.sqlType == Types.OTHER) {
                        writer.writeInt32(0);
                    } else {
                        writer.writeInt32(44);
                    }
                }
                writer.writeInt16(drdaUtil.JdbcToDB2Type(param.sqlType, false));
                // Types.OTHER parameters get 0 here instead of the client single-byte CCSID.
                if (param.sqlType == Types.OTHER) {
                    writer.writeInt16(0);
                } else {
                    writer.writeInt16(comm.clientSBCS);
                }
                String strRepresentation = param.getString(-1, comm.exceptions);
                // A null string value writes a 16-bit zero instead of a length-prefixed string.
                if (strRepresentation != null) {
                    // the string itself is always written big-endian
                    writer.setToBigEndian();
                    writer.writeEncodedStringWithLength32(strRepresentation,
                                                          comm.SingleByteClientTransliterator);
                    if (comm.serverOS != 3 && comm.serverOS != 8) {
                        writer.setToLittleEndian();
                    }
                } else {
                    writer.writeInt16(0);
                }
                // Each parameter entry ends with a 32-bit zero.
                writer.writeInt32(0);
            }
            writer.setToBigEndian();

        } catch (SQLException e) {
            throw new UtilException(6024);
        }
    }
}
