/*
 * Reads a TDS reply through another provider and hands out only the payload bytes, dropping each
 * packet header when it is reached. receive must be called before each reply, because it resets
 * the packet state. After that, read returns payload until the end-of-message packet is used up,
 * and -1 from then on. atEndOfReply tells whether that point is reached.
 */
package macromedia.jdbc.sybase;

import macromedia.util.UtilDataProvider;
import macromedia.util.UtilException;

/**
 * Takes the TDS packet headers out of a reply. Each packet starts with an 8-byte header: type,
 * status, length (big-endian, header included), channel, packet number and window; the reply
 * ends with the packet whose status has the end-of-message bit (1).
 */
public class SybaseDepacketizingDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataProvider dataProvider;

    private byte[] header = new byte[8];

    private boolean inReply;

    private boolean lastPacket;

    private int remaining;

    public SybaseDepacketizingDataProvider(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void receive() throws UtilException {
        inReply = true;
        lastPacket = false;
        remaining = 0;
        dataProvider.receive();
    }

    public int read(byte[] buffer, int offset, int len) throws UtilException {
        // Loops because a packet can carry no payload: a header with length 8 leaves remaining at
        // 0, and the next header is read. Example: length bytes 0x02 0x00 give 512 - 8 = 504
        // payload bytes.
        while (inReply && remaining == 0) {
            if (lastPacket) {
                inReply = false;
            } else {
                dataProvider.readFully(header, 0, 8);
                lastPacket = (header[1] & 0x01) != 0;
                remaining = (((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8;
            }
        }
        if (!inReply) {
            return -1;
        }
        // Never reads past the current packet, so the next header is never handed out as data;
        // running out of input inside a packet is an error.
        int count = dataProvider.read(buffer, offset, Math.min(len, remaining));
        if (count < 0) {
            throw new UtilException(UtilException.END_OF_DATA);
        }
        remaining -= count;
        return count;
    }

    public boolean atEndOfReply() throws UtilException {
        return !inReply || (remaining == 0 && lastPacket);
    }
}
