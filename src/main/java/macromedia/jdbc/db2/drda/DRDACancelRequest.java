/*
 * Builds a two-DSS request from a second connection. The first DSS carries an EXCSAT command with
 * a single name parameter and is flagged 0x40, so the server knows a request follows. The second
 * carries INTRDBRQS with the database name and the cancel token. Each object is closed innermost
 * first, with its DSS length written last, so that any length inserts land inside the objects
 * around them. The request is only written here; sending it is left to the caller.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.util.UtilException;

/**
 * Interrupts the request running on a connection, from a second connection to the same server:
 * EXCSAT, then INTRDBRQS with the interrupt token the server gave at login.
 */
public class DRDACancelRequest extends DRDARequest {

    private static String footprint = "$Revision:   1.0  $";

    public DRDACancelRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader,
            DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    public void writeCancelRequest(byte[] cancelToken) throws SQLException {
        try {
            int dss = writer.writePacketHeader((short) 1, (short) 0x40, (short) 1);
            int command = writer.writeCodePoint((short) 0x1041); // EXCSAT
            int name = writer.writeCodePoint((short) 0x115e);
            writer.writeString("JDBC");
            writer.writeCodePointLength(name);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
            dss = writer.writePacketHeader((short) 1, (short) 0, (short) 2);
            command = writer.writeCodePoint((short) 0x2003); // INTRDBRQS
            // The name object is written by hand, so its length is fixed at 0x16 = 22: 4 bytes of
            // length and code point plus the 18-byte padded name.
            writer.writeInt16(0x16);
            writer.writeInt16(0x2110);
            writer.writeFixedLengthEncodedString(implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
            int token = writer.writeCodePoint((short) 0x2103); // RDBINTTKN
            // A null token writes an empty token object, whose length is just its 4 header bytes.
            writer.writeBytes(cancelToken == null ? new byte[0] : cancelToken);
            writer.writeCodePointLength(token);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
