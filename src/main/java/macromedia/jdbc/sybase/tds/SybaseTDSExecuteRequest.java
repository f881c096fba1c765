package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * SybaseTDSExecuteRequest manages TDS communication for a request for any valid
 * SQL statement. For example: SELECT, INSERT, UPDATE, DELETE, CREATE, DROP,
 * ....
 * 
 * The SQL statement is submitted as part of the constructor.
 * 
 */
public class SybaseTDSExecuteRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   3.3.2.0  $";
    String sql;

    public SybaseTDSExecuteRequest(SybaseTDSCommunication comm,
            UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer,
            String sql) {
        super(comm, reader, writer, 15);
        this.sql = sql;
    }

    /**
     * Submit the sql statement and its parameters to the database.
     */
    public void submitRequest() throws SQLException {
        try {
            int[] sqlLen = new int[1];
            // The byte count comes from sqlLen, not from sqlBytes.length.
            byte[] sqlBytes = writer.getTransliterator().encode(sql, sqlLen);
            int sqlLength = sqlLen[0];
            clearReplyChannel();

            // Don't let a cancel request be sent while this request is being
            // written
            synchronized (comm.cancelInfo) {
                super.submitRequest();
                comm.setMessageType(messageType);
                writer.writeInt8(0x21);
                // The length covers the status byte plus the SQL bytes; 20 SQL bytes give 21.
                writer.writeInt32(sqlLength + 1);
                writer.writeInt8(hasParameters() ? 1 : 0);
                writer.writeBytes(sqlBytes, 0, sqlLength);

                if (hasParameters()) {
                    writeParamFormats();
                    writeParamData();
                }

                writer.send();
            }

            // The reply is awaited outside the lock, so a cancel request can be sent meanwhile.
            reader.receive();
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }

}
