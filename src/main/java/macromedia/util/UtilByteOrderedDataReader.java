/*
 * Turns the bytes of a provider chain into numbers and strings. The byte order is chosen with
 * setToBigEndian and setToLittleEndian and is big-endian by default; strings are decoded by the
 * transliterator, which is ISO-8859-1 by default. Every read goes through readBytes, which hands
 * out a single pushed-back byte first and counts the bytes in position. receive, discardReply and
 * bufferReply end or switch replies and drop the pushed-back byte.
 */
package macromedia.util;

/**
 * Reads numbers and strings from a data provider in big-endian or little-endian order.
 */
public class UtilByteOrderedDataReader {

    private static String footprint = "$Revision:   1.0  $";

    protected UtilDataProvider dataProvider;

    protected UtilTransliterator transliterator;

    protected boolean bigEndian = true;

    /** Bytes read since the last receive. */
    protected long position;

    private byte[] scratch = new byte[8];

    /**
     * One byte put back by pushByte, or -1 for none; a second push replaces the first.
     */
    private int pushedByte = -1;

    public UtilByteOrderedDataReader(UtilDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        try {
            transliterator = new UtilTransliterator("ISO-8859-1");
        } catch (UtilException e) {
            // ISO-8859-1 is always present
        }
    }

    public void setTransliterator(UtilTransliterator transliterator) {
        this.transliterator = transliterator;
    }

    public UtilTransliterator getTransliterator() {
        return transliterator;
    }

    public void setToBigEndian() {
        bigEndian = true;
    }

    public void setToLittleEndian() {
        bigEndian = false;
    }

    /**
     * Starts reading the reply to the request just sent.
     */
    public void receive() throws UtilException {
        pushedByte = -1;
        position = 0;
        dataProvider.receive();
    }

    public boolean atEndOfReply() throws UtilException {
        // A pushed-back byte keeps the reply from ending, even when the provider has no more
        // bytes.
        return pushedByte < 0 && dataProvider.atEndOfReply();
    }

    public long getCurrentReadPosition() {
        return position;
    }

    /**
     * Puts one byte back; the next read returns it first.
     */
    public void pushByte(byte b) {
        pushedByte = b & 0xff;
        // Keeps position in step with the bytes handed out, so reading the byte again does not
        // count it twice.
        position--;
    }

    public int readBytes(byte[] buffer, int offset, int len) throws UtilException {
        if (len <= 0) {
            return 0;
        }
        int count = 0;
        if (pushedByte >= 0) {
            buffer[offset] = (byte) pushedByte;
            pushedByte = -1;
            count = 1;
        }
        // readFully fails with END_OF_DATA if the reply ends early, so the method either returns
        // len or throws.
        dataProvider.readFully(buffer, offset + count, len - count);
        position += len;
        return len;
    }

    public void readAndDiscardBytes(int len) throws UtilException {
        // Skips in chunks of at most 8192 bytes; a length of zero or less reads nothing.
        byte[] skip = new byte[Math.min(Math.max(len, 0), 8192)];
        while (len > 0) {
            int count = Math.min(len, skip.length);
            readBytes(skip, 0, count);
            len -= count;
        }
    }

    private long readNumber(int size) throws UtilException {
        readBytes(scratch, 0, size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Example: the bytes 01 02 give 0x0102 = 258 big-endian and 0x0201 = 513
            // little-endian.
            int b = scratch[bigEndian ? i : size - 1 - i] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }

    public byte readInt8() throws UtilException {
        readBytes(scratch, 0, 1);
        return scratch[0];
    }

    public int readUnsignedInt8() throws UtilException {
        return readInt8() & 0xff;
    }

    public short readInt16() throws UtilException {
        // The cast keeps the sign: the bytes ff fe read as -2, while readUnsignedInt16 gives
        // 65534.
        return (short) readNumber(2);
    }

    public int readUnsignedInt16() throws UtilException {
        return readInt16() & 0xffff;
    }

    public int readInt32() throws UtilException {
        return (int) readNumber(4);
    }

    public long readInt64() throws UtilException {
        return readNumber(8);
    }

    public float readIEEE32BitFloat() throws UtilException {
        return Float.intBitsToFloat(readInt32());
    }

    public double readIEEE64BitDouble() throws UtilException {
        return Double.longBitsToDouble(readInt64());
    }

    /**
     * Reads len bytes and decodes them with the reader's transliterator.
     */
    public String readString(int len) throws UtilException {
        return readEncodedString(len, transliterator);
    }

    public String readEncodedString(int len, UtilTransliterator encoding) throws UtilException {
        byte[] bytes = new byte[len];
        readBytes(bytes, 0, len);
        return encoding.decode(bytes, 0, len);
    }

    /**
     * Drops what is left of the current reply.
     */
    public void discardReply() throws UtilException {
        pushedByte = -1;
        dataProvider.discardReply();
    }

    /**
     * Moves what is left of the current reply off the connection into a buffer of this reader.
     */
    public void bufferReply() throws UtilException {
        if (dataProvider instanceof UtilIntelligentBufferingDataProvider) {
            ((UtilIntelligentBufferingDataProvider) dataProvider).bufferReply();
        } else {
            // Without an intelligent buffering provider, the rest of the reply is discarded, not
            // kept.
            dataProvider.discardReply();
        }
    }

    /**
     * Forgets any bytes held back by this reader.
     */
    public void empty() throws UtilException {
        pushedByte = -1;
    }
}
