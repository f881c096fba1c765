/*
 * Builds the DRDA requests that end a unit of work and reads the replies to XA sync control
 * requests. submitRequest(int) writes a one-command packet and sends it at once. writeSyncControl
 * only writes the packet and resets xaReturnValue and recoveredXids; it does not send anything.
 * processCodePoint then fills those two fields from the reply and hands unknown code points to the
 * superclass.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.transaction.xa.Xid;

import macromedia.jdbc.base.BaseWarnings;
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
            // Lengths are patched after the body is written: first the command's length, then the
            // packet's, so the inner length is set before the outer one.
            int dss = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
            // Any type other than 1, such as 0 or 3, writes the rollback command.
            int command = writer.writeCodePoint(type == 1 ? (short) 0x200e : (short) 0x200f);
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            // Turns the writer's UtilException into an SQLException through the connection's
            // exception factory.
            throw comm.exceptions.getException(e);
        }
        submitRequest();
    }

    /** XARETVAL of the last sync control reply. */
    public int xaReturnValue;

    /** The XIDs of the last recover reply, as format id, global id and branch qualifier. */
    public ArrayList<Object[]> recoveredXids = new ArrayList<Object[]>();

    /**
     * Writes a SYNCCTL: the sync type, the XID (none for a recover, the null XID for the local
     * transaction of an XA connection), the XA flags and, when positive, the timeout in seconds.
     */
    public void writeSyncControl(int syncType, Xid xid, boolean nullXid, int flags, long timeout) throws SQLException {
        try {
            int dss = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
            int command = writer.writeCodePoint((short) 0x1055);
            // A fixed parameter of 5 bytes: a 2-byte length, a 2-byte code point and a 1-byte sync
            // type.
            writer.writeInt16(5);
            writer.writeInt16(0x1187); // SYNCTYPE
            writer.writeInt8(syncType);
            // A recover passes a null xid and nullXid false, so no XID parameter is written; when
            // nullXid is true, any xid passed is ignored.
            if (nullXid || xid != null) {
                int xidStart = writer.writeCodePoint((short) 0x1801);
                if (nullXid) {
                    // The null XID is a single format id of -1 with no lengths or bytes.
                    writer.writeInt32(0xffffffff);
                } else {
                    writer.writeInt32(xid.getFormatId());
                    // Both lengths come before the bytes, the order processCodePoint reads them
                    // back in; a 3-byte global id and a 2-byte branch give 17 body bytes.
                    writer.writeInt32(xid.getGlobalTransactionId().length);
                    writer.writeInt32(xid.getBranchQualifier().length);
                    writer.writeBytes(xid.getGlobalTransactionId());
                    writer.writeBytes(xid.getBranchQualifier());
                }
                writer.writeCodePointLength(xidStart);
            }
            // 8 bytes: length, code point and a 4-byte flags value; the timeout parameter below is
            // 12 bytes for its 8-byte value.
            writer.writeInt16(8);
            writer.writeInt16(0x1903); // XAFLAGS
            writer.writeInt32(flags);
            if (timeout > 0) {
                writer.writeInt16(12);
                writer.writeInt16(0x1907); // TIMEOUT
                writer.writeInt64(timeout);
            }
            writer.writeCodePointLength(command);
            writer.writePacketLength(dss);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
        // The reply fields are cleared only once the packet is fully written, so values read later
        // belong to this request.
        xaReturnValue = 0;
        recoveredXids.clear();
    }

    public void commitXA() throws SQLException {
        // Commits the local transaction with the null XID, the local flag and no timeout.
        writeSyncControl(0x03, null, true, LOCAL_TRANSACTION, 0);
    }

    public void rollBackXA() throws SQLException {
        writeSyncControl(0x04, null, true, LOCAL_TRANSACTION, 0);
    }

    /** XA flag of the local transaction of an XA connection. */
    private static final int LOCAL_TRANSACTION = 0x10000000;

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException {
        try {
            switch (codePoint) {
            // These replies are accepted without reading any of their data here.
            case 0x1248: // SYNCCRD
            case 0x1905: // PRPHRCLST
                return true;
            case 0x1904: // XARETVAL
                xaReturnValue = reader.readInt32();
                return true;
            case 0x1801: // XID
                int formatId = reader.readInt32();
                byte[] global = new byte[reader.readInt32()];
                byte[] branch = new byte[reader.readInt32()];
                reader.readBytes(global, 0, global.length);
                reader.readBytes(branch, 0, branch.length);
                // Each XID in the reply appends one entry, so a recover reply lists every XID it
                // returns.
                recoveredXids.add(new Object[] {Integer.valueOf(formatId), global, branch});
                return true;
            default:
                return super.processCodePoint(length, codePoint, warnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }
}
