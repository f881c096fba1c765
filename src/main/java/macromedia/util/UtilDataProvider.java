/*
 * Base of the provider chain: subclasses supply read, and readFully and discardReply are built on
 * it by looping until enough bytes, or -1, come back.
 */
package macromedia.util;

/**
 * A source of reply bytes. Providers are chained, each one reading from the next: the socket,
 * a buffer, a protocol depacketizer, a reply buffer. A reply is the bytes the server sends for
 * one request; read returns -1 once the current reply has no more bytes.
 */
public abstract class UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Reads up to len bytes, at least one unless the reply has ended, in which case it returns
     * -1.
     */
    public abstract int read(byte[] buffer, int offset, int len) throws UtilException;

    /**
     * Prepares to read the reply to a request that has just been sent.
     */
    public void receive() throws UtilException {
    }

    /**
     * True when the current reply has no more bytes.
     */
    public boolean atEndOfReply() throws UtilException {
        // Never at the end by default; a provider that cannot tell leaves callers to rely on read
        // returning -1.
        return false;
    }

    /**
     * Reads exactly len bytes; fails with END_OF_DATA if the reply ends first.
     */
    public void readFully(byte[] buffer, int offset, int len) throws UtilException {
        while (len > 0) {
            // A short read just loops again; only -1 ends the loop early, with END_OF_DATA.
            int count = read(buffer, offset, len);
            if (count < 0) {
                throw new UtilException(UtilException.END_OF_DATA);
            }
            offset += count;
            len -= count;
        }
    }

    /**
     * Reads and drops whatever is left of the current reply.
     */
    public void discardReply() throws UtilException {
        byte[] scratch = new byte[4096];
        // Reads 4096-byte chunks until read returns -1, so the whole rest of the reply is read off
        // before it returns.
        while (read(scratch, 0, scratch.length) >= 0) {
        }
    }
}
