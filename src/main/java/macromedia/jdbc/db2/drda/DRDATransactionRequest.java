package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.util.UtilException;

/**
 * Ends units of work: commit (RDBCMM) and rollback (RDBRLLBCK), and on an XA connection the
 * sync control (SYNCCTL) forms of the XA manager.
 */
public class DRDATransactionRequest extends DRDARequest {

    private static String footprint = "$Revision:   1.0  $";

    public DRDATransactionRequest(DB2ImplConnection implConn, DRDACommunication comm,
            DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
        super(implConn, comm, reader, writer);
    }

    /**
     * @param type 1 commit, 2 rollback
     */
    public void submitRequest(int type) throws SQLException {
        try {
            int dss = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
            int command = writer.writeCodePoint(type == 1 ? (short) 0x200e : (short) 0x200f);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        submitRequest();
    }

    /**
     * Writes a SYNCCTL of the given sync type for the null XID: the local transaction of an XA
     * connection outside a global one.
     */
    private void writeLocalSyncControl(int syncType) throws SQLException {
        try {
            int dss = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
            int command = writer.writeCodePoint((short) 0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187); // SYNCTYPE
            writer.writeInt8(syncType);
            writer.writeInt16(8);
            writer.writeInt16(0x1801); // XID: the null XID
            writer.writeInt32(0xffffffff);
            writer.writeInt16(8);
            writer.writeInt16(0x1903); // XAFLAGS: local transaction
            writer.writeInt32(0x10000000);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    public void commitXA() throws SQLException {
        writeLocalSyncControl(0x03);
    }

    public void rollBackXA() throws SQLException {
        writeLocalSyncControl(0x04);
    }
}
