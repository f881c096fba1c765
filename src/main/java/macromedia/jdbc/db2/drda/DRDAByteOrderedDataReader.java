/*
 * Reads DRDA replies through a chain of providers: the socket, a buffer, a depacketizer that
 * strips DSS headers, and an intelligent-buffering provider that can hold a whole reply. In front
 * of all of these sits a pushed-back byte array, which readBytes drains before it reads from the
 * chain. atEndOfReply, getRemainingBytes and getRemainingDSSLength all count the pushed bytes,
 * while receive and empty discard them, because they belong to the reply just finished.
 */
package macromedia.jdbc.db2.drda;

import macromedia.util.UtilBufferedDataProvider;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilException;
import macromedia.util.UtilIntelligentBufferingDataProvider;
import macromedia.util.UtilPagedTempBuffer;
import macromedia.util.UtilTransliterator;

/**
 * Reads DRDA replies without their DSS headers. Each reader has its own buffering over the
 * connection, so a reply it has not finished can be put aside while another request runs; a
 * reader can also start on a reply kept earlier in a buffer.
 */
public class DRDAByteOrderedDataReader extends UtilByteOrderedDataReader {

    private static String footprint = "$Revision:   1.0  $";

    private DRDADepacketizingDataProvider depacketizer;

    /**
     * Bytes put back in front of the stream; readBytes returns them first and oldest-pushed last.
     */
    private byte[] pushedBack = new byte[0];

    public DRDAByteOrderedDataReader(UtilTransliterator transliterator, DRDACommunication comm) {
        this(new DRDADepacketizingDataProvider(new UtilBufferedDataProvider(comm.getSocketProvider())), transliterator);
    }

    /**
     * A reader whose first reply is the buffer's bytes before the position end - 1.
     */
    public DRDAByteOrderedDataReader(UtilPagedTempBuffer buffer, int end, UtilTransliterator transliterator,
            DRDACommunication comm) {
        // Builds the normal socket chain first, then loads the provider with the kept reply. For
        // end 10 the reply is buffer bytes 0 to 8; Math.max keeps an end of 0 from giving a
        // negative length.
        this(transliterator, comm);
        ((UtilIntelligentBufferingDataProvider) dataProvider).setReply(buffer, 0, Math.max(0, end - 1));
    }

    private DRDAByteOrderedDataReader(DRDADepacketizingDataProvider depacketizer, UtilTransliterator transliterator) {
        // The depacketizer is also kept on its own, because DSS-level questions such as atEndOfDSS
        // are asked of it directly and not of the buffering layer above it.
        super(new UtilIntelligentBufferingDataProvider(depacketizer, 0));
        this.depacketizer = depacketizer;
        setTransliterator(transliterator);
    }

    /**
     * Bytes known to be left in the current reply; 0 only at its end.
     */
    public int getRemainingBytes() throws UtilException {
        if (atEndOfReply()) {
            return 0;
        }
        // A non-negative count means the reply is held in a buffer, so its length is known there;
        // otherwise the depacketizer is asked how much is left on the wire.
        long buffered = ((UtilIntelligentBufferingDataProvider) dataProvider).getBufferedBytesLeft();
        return pushedBack.length + (int) (buffered >= 0 ? buffered : depacketizer.getRemainingBytes());
    }

    /**
     * The number of bytes left in the current DSS: the length of an object sent with layer B
     * streaming (length field 0x8004), which runs to the end of its DSS. The bytes are read
     * ahead and kept for the next reads. A reply put aside in a buffer keeps no DSS boundaries;
     * there the rest of the reply is counted.
     */
    public int getRemainingDSSLength() throws UtilException {
        long buffered = ((UtilIntelligentBufferingDataProvider) dataProvider).getBufferedBytesLeft();
        if (buffered >= 0) {
            return pushedBack.length + (int) buffered;
        }
        // Reads straight from the depacketizer until the DSS ends or no more data comes, gathering
        // the whole rest of the DSS in memory.
        java.io.ByteArrayOutputStream rest = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!depacketizer.atEndOfDSS()) {
            int count = depacketizer.read(chunk, 0, chunk.length);
            if (count < 0) {
                break;
            }
            rest.write(chunk, 0, count);
        }
        // The earlier pushed bytes go first and the new bytes after them, and the joined block is
        // pushed back as one, so later reads still see the bytes in their stream order.
        byte[] joined = new byte[pushedBack.length + rest.size()];
        System.arraycopy(pushedBack, 0, joined, 0, pushedBack.length);
        System.arraycopy(rest.toByteArray(), 0, joined, pushedBack.length, rest.size());
        position -= pushedBack.length;
        pushedBack = new byte[0];
        pushBytes(joined);
        return joined.length;
    }

    /**
     * Puts bytes back in front of the reply; the next reads return them first.
     */
    public void pushBytes(byte[] bytes) {
        // New bytes go before those already pushed; pushing A and then B makes the reader return B
        // and then A.
        byte[] joined = new byte[bytes.length + pushedBack.length];
        System.arraycopy(bytes, 0, joined, 0, bytes.length);
        System.arraycopy(pushedBack, 0, joined, bytes.length, pushedBack.length);
        pushedBack = joined;
        position -= bytes.length;
    }

    public int readBytes(byte[] buffer, int offset, int len) throws UtilException {
        // For len 10 with 4 pushed bytes, those 4 are copied first and the other 6 come from the
        // provider. The full len is returned in every case, since the call to super is expected to
        // fill the rest.
        int fromPushed = Math.min(len, pushedBack.length);
        if (fromPushed > 0) {
            System.arraycopy(pushedBack, 0, buffer, offset, fromPushed);
            pushedBack = java.util.Arrays.copyOfRange(pushedBack, fromPushed, pushedBack.length);
            position += fromPushed;
        }
        if (len > fromPushed) {
            super.readBytes(buffer, offset + fromPushed, len - fromPushed);
        }
        return len;
    }

    public boolean atEndOfReply() throws UtilException {
        return pushedBack.length == 0 && super.atEndOfReply();
    }

    public void receive() throws UtilException {
        // Pushed bytes belong to the old reply, so they are dropped before the next one is read.
        pushedBack = new byte[0];
        super.receive();
    }

    public void empty() throws UtilException {
        pushedBack = new byte[0];
        super.empty();
    }
}
