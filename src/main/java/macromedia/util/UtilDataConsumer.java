/*
 * Base of the consumer chain: subclasses supply write and send, and empty does nothing unless a
 * subclass holds unsent bytes to drop.
 */
package macromedia.util;

/**
 * A sink for request bytes. Consumers are chained like providers: a packetizer, a buffer, the
 * socket. send ends the current message and passes it on.
 */
public abstract class UtilDataConsumer {

    private static String footprint = "$Revision:   1.0  $";

    public abstract void write(byte[] buffer, int offset, int len) throws UtilException;

    public abstract void send() throws UtilException;

    /**
     * Drops what was written but not yet sent.
     */
    public void empty() throws UtilException {
    }
}
