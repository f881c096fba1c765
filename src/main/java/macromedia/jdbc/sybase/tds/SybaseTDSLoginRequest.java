/*
 * Builds the login record and the driver's capabilities, sends them in one message, then starts
 * receiving the reply. The caller reads that reply through processReply. The acknowledgement token
 * sets the server version and records a refusal as the pending exception. The capability token
 * stores the server's two bitmaps, which getCapabilitiesBit answers from. Other tokens, such as a
 * database change, go to the base request.
 */
package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * Logs in: the TDS 5.0 login record and the capabilities of this driver, sent as a login
 * message; the reply brings the login acknowledgement with the server's version, its
 * capabilities and the current database.
 */
public class SybaseTDSLoginRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   1.0  $";

    /** The packet size this driver asks for. */
    private static final int PACKET_SIZE = 512;

    public int majorServerVersion;

    public int minorServerVersion;

    private String user;

    private String password;

    private String serverName;

    /** The server's capability bitmaps: request (what it can be asked) and response. */
    private byte[] requestCapabilities = new byte[0];

    private byte[] responseCapabilities = new byte[0];

    public SybaseTDSLoginRequest(SybaseTDSCommunication comm, UtilByteOrderedDataReader reader,
            UtilByteOrderedDataWriter writer, String user, String password, String serverName) {
        super(comm, reader, writer, 2);
        this.user = user;
        this.password = password;
        this.serverName = serverName;
    }

    /**
     * A field of the login record: the value cut or padded with zeros to size bytes, then its
     * length in one byte.
     */
    private void writeField(String value, int size) throws UtilException {
        // Example: a user name that encodes to 2 bytes, with size 30, writes those 2 bytes, then
        // 28 zero bytes, then the length 2. A value longer than size is cut to size bytes, and
        // null is written as an empty field.
        byte[] bytes = writer.getTransliterator().encode(value == null ? "" : value);
        int length = Math.min(bytes.length, size);
        writer.writeBytes(bytes, 0, length);
        writer.writeBytes(new byte[size - length]);
        writer.writeInt8(length);
    }

    public void submitRequest() throws SQLException {
        // Resets the base state first; clearReplyChannel then frees the connection of any earlier
        // reply before the record is written.
        super.submitRequest();
        try {
            clearReplyChannel();
            // As in the other requests of this package, the message is written and sent while
            // holding comm.cancelInfo.
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writeField("localhost", 30);
                writeField(user, 30);
                writeField(password, 30);
                // The field after the password carries this process's id as text.
                writeField(String.valueOf(ProcessHandle.current().pid()), 30);
                // int2, int4, char, float, date: big-endian, ASCII, IEEE; use db, dump/load, spare
                writer.writeBytes(new byte[] {2, 0, 6, 4, 8, 1, 0, 0});
                writer.writeInt8(0); // type: client
                writer.writeBytes(new byte[7]); // buffer size, spare
                writeField("JDBC", 30);
                writeField(serverName, 30);
                writer.writeInt8(0); // remote passwords: none
                writer.writeBytes(new byte[254]);
                writer.writeInt8(0);
                writer.writeBytes(new byte[] {5, 0, 0, 0}); // TDS 5.0
                writeField("JDBC", 10);
                writer.writeBytes(new byte[] {3, 5, 0, 0}); // program version
                writer.writeBytes(new byte[] {0, 13, 17}); // no short, float4, date4
                writeField("", 30); // language
                writer.writeInt8(0);
                writer.writeBytes(new byte[13]); // security and high availability: none
                writeField("iso_1", 30); // character set
                writer.writeInt8(1);
                writeField(String.valueOf(PACKET_SIZE), 6);
                writer.writeBytes(new byte[4]);
                // CAPABILITY: request and response bitmaps, with no bit set
                writer.writeInt8(0xe2);
                writer.writeInt16(6);
                writer.writeBytes(new byte[] {1, 1, 0, 2, 1, 0});
                writer.send();
            }
            // Only starts the reply; its tokens are read later through processReply.
            reader.receive();
        } catch (UtilException ex) {
            // Any I/O failure while logging in is reported with SQL state 08001.
            throw comm.exceptions.getException(ex, "08001");
        }
    }

    public boolean processReplyToken(byte tokenType, BaseWarnings sqlWarnings) throws SQLException {
        try {
            switch (tokenType & 0xff) {
            case 0xad: // LOGINACK
                // The token length is read and not checked.
                reader.readUnsignedInt16();
                int status = reader.readUnsignedInt8();
                reader.readAndDiscardBytes(4); // TDS version
                reader.readString(reader.readUnsignedInt8()); // program name
                majorServerVersion = reader.readUnsignedInt8();
                minorServerVersion = reader.readUnsignedInt8();
                reader.readAndDiscardBytes(2);
                // Any status other than 5 records a refusal with SQL state 28000, unless an
                // exception is already pending; processReply throws it after the loop ends.
                if (status != 5 && exception == null) {
                    exception = comm.exceptions.getException(6001, new String[] {"the login was refused"}, "28000");
                }
                return true;
            case 0xe2: // CAPABILITY
                // left counts the token's bytes, and each entry is a type byte, a length byte and
                // that many bitmap bytes. Example: the driver's own bytes 1 1 0 2 1 0 are two
                // entries of 3 bytes each, so 6 - 3 - 3 = 0. Type 1 is stored as the request
                // bitmap and any other type as the response bitmap.
                int left = reader.readUnsignedInt16();
                while (left > 0) {
                    int type = reader.readUnsignedInt8();
                    byte[] bits = new byte[reader.readUnsignedInt8()];
                    reader.readBytes(bits, 0, bits.length);
                    if (type == 1) {
                        requestCapabilities = bits;
                    } else {
                        responseCapabilities = bits;
                    }
                    left -= 2 + bits.length;
                }
                return true;
            default:
                return super.processReplyToken(tokenType, sqlWarnings);
            }
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * A bit of the server's capabilities; bit 0 is the lowest bit of the last byte.
     *
     * @param request the request capabilities, else the response capabilities
     */
    public boolean getCapabilitiesBit(int bit, boolean request) {
        // Bits count from the end of the array. Example: bit 10 in a 3-byte bitmap is at index 3 -
        // 1 - 1 = 1 with mask 1 << 2 = 4. A bit beyond the array gives false, and so does any bit
        // asked for before the capability token arrives, because both arrays start empty.
        byte[] bits = request ? requestCapabilities : responseCapabilities;
        int index = bits.length - 1 - bit / 8;
        return index >= 0 && (bits[index] & (1 << (bit % 8))) != 0;
    }
}
