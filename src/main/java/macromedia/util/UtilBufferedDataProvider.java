package macromedia.util;

/**
 * Reads from the next provider and hands the bytes out in smaller pieces. It reads no more than
 * it is asked for, as the bytes after a reply belong to the connection's next reader; the read
 * ahead is done by the socket provider, which all readers of a connection share.
 */
public class UtilBufferedDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataProvider dataProvider;

    private byte[] buffer = new byte[32768];

    private int position;

    private int end;

    public UtilBufferedDataProvider(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public int read(byte[] target, int offset, int len) throws UtilException {
        if (position == end) {
            int count = dataProvider.read(buffer, 0, Math.min(len, buffer.length));
            if (count < 0) {
                return -1;
            }
            position = 0;
            end = count;
        }
        int count = Math.min(len, end - position);
        System.arraycopy(buffer, position, target, offset, count);
        position += count;
        return count;
    }

    public void receive() throws UtilException {
        dataProvider.receive();
    }

    public boolean atEndOfReply() throws UtilException {
        return position == end && dataProvider.atEndOfReply();
    }
}
