/*
 * Ends the session: the base state is reset, any pending reply is cleared from the connection, and
 * then the LOGOUT token with a zero byte is sent. Unlike login and option requests, it does not
 * call reader.receive, so no reply is started through this request.
 */
package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * Ends the session with the LOGOUT token.
 */
public class SybaseTDSLogoutRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   1.0  $";

    public SybaseTDSLogoutRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader,
            UtilByteOrderedDataWriter writer) {
        super(comm, reader, writer, 15);
    }

    public void submitRequest() throws SQLException {
        super.submitRequest();
        try {
            clearReplyChannel();
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.writeInt8(0x71);
                writer.writeInt8(0);
                writer.send();
            }
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }
}
