/*
 * Strips the DSS framing from a DRDA reply so that readers see one continuous stream of DDM
 * objects. receive resets the state for a new reply and then delegates to the wrapped provider.
 * Every read and getRemainingBytes first calls nextSegment, which consumes headers until a segment
 * with bytes is current, and the read then takes at most the bytes left in that segment. The flags
 * chained and continued, set from the last header read, decide whether the next header is a 6-byte
 * DSS header, a 2-byte continuation header, or the end of the reply.
 */
package macromedia.jdbc.db2.drda;

import macromedia.util.UtilDataProvider;
import macromedia.util.UtilException;

/**
 * Takes the DSS headers out of a DRDA reply. A reply is a chain of DSSs: each starts with a
 * 6-byte header (length, 0xD0, format, correlator), a DSS longer than 32767 bytes goes on in
 * segments behind 2-byte continuation headers, and the chain ends with the first DSS whose
 * format has no chain bit (0x40).
 */
public class DRDADepacketizingDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataProvider dataProvider;

    /**
     * Shared buffer for both kinds of header: continuation headers use only its first 2 bytes, and
     * byte 3 of a full header holds the chain flag.
     */
    private byte[] header = new byte[6];

    private boolean inReply;

    /** Bytes left in the current DSS segment. */
    private int remaining;

    /** Another DSS follows the current one in the chain. */
    private boolean chained;

    /** The current DSS goes on in another segment. */
    private boolean continued;

    public DRDADepacketizingDataProvider(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void receive() throws UtilException {
        // chained starts true so that the first nextSegment reads a 6-byte header, and remaining 0
        // forces that read.
        inReply = true;
        remaining = 0;
        chained = true;
        continued = false;
        dataProvider.receive();
    }

    /**
     * Reads headers until bytes of the reply are available; false at the end of the chain.
     */
    private boolean nextSegment() throws UtilException {
        while (inReply && remaining == 0) {
            if (continued) {
                dataProvider.readFully(header, 0, 2);
                // A continuation header of 0x8010 leaves continued set and 16 - 2 = 14 data bytes
                // in this segment.
                int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                continued = (length & 0x8000) != 0;
                remaining = (length & 0x7fff) - 2;
            } else if (chained) {
                dataProvider.readFully(header, 0, 6);
                // A header length of 0x0020 gives 32 - 6 = 26 data bytes; when the high bit is
                // set, a continuation header follows those bytes.
                int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                continued = (length & 0x8000) != 0;
                chained = (header[3] & 0x40) != 0;
                remaining = (length & 0x7fff) - 6;
            } else {
                inReply = false;
            }
        }
        return inReply;
    }

    public int read(byte[] buffer, int offset, int len) throws UtilException {
        if (!nextSegment()) {
            return -1;
        }
        // Capping the read at remaining keeps the next header from being returned as data.
        int count = dataProvider.read(buffer, offset, Math.min(len, remaining));
        // Running out of bytes inside a segment is an error, not an end of reply.
        if (count < 0) {
            throw new UtilException(UtilException.END_OF_DATA);
        }
        remaining -= count;
        return count;
    }

    public boolean atEndOfReply() throws UtilException {
        // Answers without reading anything: true once nextSegment has found the end of the chain,
        // or when the last segment is used up and no further DSS or continuation was announced.
        return !inReply || (remaining == 0 && !chained && !continued);
    }

    /**
     * True when the current DSS has no more bytes, in this segment or a continuation.
     */
    public boolean atEndOfDSS() {
        return remaining == 0 && !continued;
    }

    /**
     * Bytes left in the current DSS, reading the next header first when a DSS has just ended.
     */
    public int getRemainingBytes() throws UtilException {
        return nextSegment() ? remaining : 0;
    }
}
