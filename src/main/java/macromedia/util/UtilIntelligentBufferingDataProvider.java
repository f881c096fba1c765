/*
 * Reads either straight from the wrapped provider or, after bufferReply or setReply, from a range
 * of a UtilPagedTempBuffer. receive goes back to the wrapped provider for the next reply.
 */
package macromedia.util;

/**
 * Sits between a reader and the shared connection. Several readers share one connection, but
 * only one reply is on the wire at a time: before another reader's request is sent, bufferReply
 * moves what is left of this reader's reply into a temporary buffer, and this reader then goes
 * on reading from there.
 */
public class UtilIntelligentBufferingDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataProvider dataProvider;

    private int maxMemory;

    /**
     * Non-null while a reply is served from memory; bufferPosition and bufferEnd bound what is
     * left of it.
     */
    private UtilPagedTempBuffer buffer;

    private long bufferPosition;

    private long bufferEnd;

    public UtilIntelligentBufferingDataProvider(UtilDataProvider dataProvider, int maxMemory) {
        this.dataProvider = dataProvider;
        this.maxMemory = maxMemory;
    }

    public int read(byte[] target, int offset, int len) throws UtilException {
        if (buffer == null) {
            return dataProvider.read(target, offset, len);
        }
        if (bufferPosition >= bufferEnd) {
            return -1;
        }
        // Never reads past bufferEnd: with 10 bytes left and len 100, 10 bytes are read and the
        // next call returns -1.
        int count = buffer.read(bufferPosition, target, offset, (int) Math.min(len, bufferEnd - bufferPosition));
        bufferPosition += count;
        return count;
    }

    /**
     * Serves the bytes of data from start up to end as the current reply.
     */
    public void setReply(UtilPagedTempBuffer data, long start, long end) {
        buffer = data;
        bufferPosition = start;
        bufferEnd = end;
    }

    /**
     * Reads the rest of the current reply off the connection into a temporary buffer.
     */
    public void bufferReply() throws UtilException {
        if (buffer != null) {
            // A reply already held in memory is not buffered again.
            return;
        }
        // maxMemory is handed to each new temporary buffer.
        UtilPagedTempBuffer data = new UtilPagedTempBuffer(maxMemory);
        byte[] scratch = new byte[8192];
        int count;
        while ((count = dataProvider.read(scratch, 0, scratch.length)) >= 0) {
            // Each chunk is appended at the buffer's current size until the wrapped provider
            // reports the end of the reply.
            data.write(data.getSize(), scratch, 0, count);
        }
        setReply(data, 0, data.getSize());
    }

    public void receive() throws UtilException {
        // Drops the held reply so that the next reply is read from the connection.
        buffer = null;
        dataProvider.receive();
    }

    public boolean atEndOfReply() throws UtilException {
        if (buffer != null) {
            return bufferPosition >= bufferEnd;
        }
        return dataProvider.atEndOfReply();
    }

    /**
     * Bytes left in the buffered reply, or -1 while reading from the connection.
     */
    public long getBufferedBytesLeft() {
        // Example: a reply buffered from 0 to 100 with 30 bytes already read leaves 70.
        return buffer == null ? -1 : bufferEnd - bufferPosition;
    }
}
