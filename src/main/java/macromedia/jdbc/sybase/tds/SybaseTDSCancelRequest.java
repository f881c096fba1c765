/*
 * Sends a cancel to the server as a type 6 message with no body, and records it in the
 * connection's shared cancel counter.
 */
package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * SybaseTDSCancelRequest sends a cancel request to the server.
 * 
 */
public class SybaseTDSCancelRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   3.1.2.0  $";

    public SybaseTDSCancelRequest(SybaseTDSCommunication comm,
            UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer) {
        // Type 6 is the message type the packetizer treats as data-less, writing its header itself
        // in send().
        super(comm, reader, writer, 6);
    }

    /**
     * Submit a Cancel Request to the database.
     */
    public void submitRequest() throws SQLException {
        try {
            // The cancelInfo lock keeps this send from interleaving with a request being written,
            // and the count rises only after send() returns normally.
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.send();
                comm.cancelInfo.incrementCancelCount();
            }
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }

}
