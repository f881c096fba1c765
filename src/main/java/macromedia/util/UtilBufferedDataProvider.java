/*
 * Forwards reads, receive and the end-of-reply check unchanged to the provider it wraps, holding
 * no bytes of its own.
 */
package macromedia.util;

/**
 * Hands on the bytes of the next provider. It reads no more than it is asked for, as the bytes
 * after a reply belong to the connection's next reader; the read ahead is done by the socket
 * provider, which all readers of a connection share.
 */
public class UtilBufferedDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataProvider dataProvider;

    public UtilBufferedDataProvider(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public int read(byte[] target, int offset, int len) throws UtilException {
        // Short counts and the -1 at the end of a reply pass through exactly as the wrapped
        // provider returns them.
        return dataProvider.read(target, offset, len);
    }

    public void receive() throws UtilException {
        dataProvider.receive();
    }

    public boolean atEndOfReply() throws UtilException {
        return dataProvider.atEndOfReply();
    }
}
