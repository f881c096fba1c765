/*
 * Sets one session option on or off in a single call. setOption resets the request, clears the
 * connection, sends one OPTIONCMD token and receives the reply. It then reads the whole reply, so
 * any error the server returns is thrown before it returns.
 */
package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * Sets a session option with the OPTIONCMD token.
 */
public class SybaseTDSOptionCmdRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   1.0  $";

    public SybaseTDSOptionCmdRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader,
            UtilByteOrderedDataWriter writer) {
        super(comm, reader, writer, 15);
    }

    /**
     * Sets the option (such as 34 ANSI nulls, 35 quoted identifiers) on or off.
     */
    public void setOption(byte option, Boolean value, BaseWarnings warnings) throws SQLException {
        submitRequest();
        try {
            clearReplyChannel();
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.writeInt8(0xa6);
                // The length 4 covers the four single bytes written after it.
                writer.writeInt16(4);
                writer.writeInt8(1); // set
                writer.writeInt8(option);
                writer.writeInt8(1);
                writer.writeInt8(value.booleanValue() ? 1 : 0);
                writer.send();
            }
            reader.receive();
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
        // Mode 2 reads to the end of the reply instead of stopping at a result, and the caller's
        // processMode is restored afterwards.
        processReply((short) 2, warnings);
    }
}
