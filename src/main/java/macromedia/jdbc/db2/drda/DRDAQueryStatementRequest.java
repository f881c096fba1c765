/*
 * Writes the open-query command for a prepared section, followed by its parameter data in the same
 * request when the statement has parameters. openQuery only writes; the caller sends the request
 * and reads the reply, and the DRDAResultSetRequest it extends handles the row data that comes
 * back.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.util.UtilException;

/**
 * A query: opens the cursor (OPNQRY) of its prepared section; the rows are read as a
 * DRDAResultSetRequest.
 */
public class DRDAQueryStatementRequest extends DRDAResultSetRequest {

    private static String footprint = "$Revision:   1.0  $";

    /** The size of the query blocks the server sends rows in. */
    public static final int QUERY_BLOCK_SIZE = 32767;

    public DRDAQueryStatementRequest(DB2ImplConnection implConn, DRDACommunication comm,
            DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer, DRDAPkgNamCsn packageConsistencyToken) {
        super(implConn, comm, reader, writer, packageConsistencyToken);
    }

    /**
     * Writes the OPNQRY command, with the parameters when there are any. The cursor is forward
     * only whatever scrollable says, and the server keeps it open after the last row until it
     * is closed.
     */
    public void openQuery(BaseWarnings warnings, boolean scrollable) throws SQLException {
        try {
            boolean hasParameters = parameterDescriptions != null && parameterDescriptions.count() > 0;
            // Flags 0x50 include the chain bit 0x40 when an SQLDTA follows; both DSSs use
            // correlator 2.
            int dss = writer.writePacketHeader((short) 1, hasParameters ? (short) 0x50 : (short) 0, (short) 2);
            int command = writer.writeCodePoint((short) 0x200c);
            writer.writePKGNAMCSN(packageConsistencyToken);
            // Each parameter is its length, code point and value: 8 = 4 + a 4-byte size, and 5 = 4
            // + one byte.
            writer.writeInt16(8);
            writer.writeInt16(0x2114); // QRYBLKSZ
            writer.writeInt32(QUERY_BLOCK_SIZE);
            writer.writeInt16(5);
            writer.writeInt16(0x215d); // QRYCLSIMP: no implicit close
            writer.writeInt8(2);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
            if (hasParameters) {
                writeSQLDTA((short) 0, (short) 2);
            }
            // Set as soon as the command is written, before any reply arrives; an ENDQRYRM clears
            // it later.
            isCursorOpen = true;
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
