/*
 * Encodes numbers in the chosen byte order and strings through the transliterator, which is
 * ISO-8859-1 unless set, and writes everything to one data consumer. Every number goes through
 * writeNumber and a shared scratch array. Strings can be written bare or after a length field of
 * one, two or four bytes, and send and empty pass straight to the consumer.
 */
package macromedia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes numbers and strings to a data consumer in big-endian or little-endian order.
 */
public class UtilByteOrderedDataWriter {

    private static String footprint = "$Revision:   1.0  $";

    protected UtilDataConsumer dataConsumer;

    /**
     * Public, and also set by setTransliterator; it encodes every string written.
     */
    public UtilTransliterator transliterator;

    protected boolean bigEndian = true;

    private byte[] scratch = new byte[8];

    public UtilByteOrderedDataWriter(UtilDataConsumer dataConsumer) {
        this.dataConsumer = dataConsumer;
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

    private void writeNumber(long value, int size) throws UtilException {
        for (int i = 0; i < size; i++) {
            int shift = 8 * (bigEndian ? size - 1 - i : i);
            // Example: 0x01020304 in four bytes is 01 02 03 04 big-endian and 04 03 02 01
            // little-endian; bits beyond size are dropped, so writeInt8(300) writes 0x2c.
            scratch[i] = (byte) (value >> shift);
        }
        dataConsumer.write(scratch, 0, size);
    }

    public void writeInt8(int value) throws UtilException {
        writeNumber(value, 1);
    }

    public void writeInt16(int value) throws UtilException {
        writeNumber(value, 2);
    }

    public void writeInt32(int value) throws UtilException {
        writeNumber(value, 4);
    }

    public void writeInt64(long value) throws UtilException {
        writeNumber(value, 8);
    }

    public void writeIEEE32BitFloat(float value) throws UtilException {
        writeInt32(Float.floatToIntBits(value));
    }

    public void writeIEEE64BitDouble(double value) throws UtilException {
        writeInt64(Double.doubleToLongBits(value));
    }

    public void writeBytes(byte[] bytes) throws UtilException {
        dataConsumer.write(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int len) throws UtilException {
        dataConsumer.write(bytes, offset, len);
    }

    /**
     * Copies length bytes of the stream.
     */
    public void writeStream(InputStream in, int length) throws UtilException {
        // The copy buffer holds at most 32768 bytes; a length of zero or less writes nothing.
        byte[] bytes = new byte[Math.min(Math.max(length, 0), 32768)];
        try {
            while (length > 0) {
                int count = in.read(bytes, 0, Math.min(bytes.length, length));
                // A stream that ends before length bytes fails with END_OF_DATA; bytes copied
                // before that point are already in the consumer.
                if (count < 0) {
                    throw new UtilException(UtilException.END_OF_DATA);
                }
                writeBytes(bytes, 0, count);
                length -= count;
            }
        } catch (IOException e) {
            // The I/O error text becomes both the exception's argument and its message.
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }

    /**
     * Writes the string in the writer's character set, without a length.
     */
    public void writeString(String s) throws UtilException {
        writeBytes(transliterator.encode(s));
    }

    public void writeStringWithLength8(String s) throws UtilException {
        // The length field counts encoded bytes, not characters, and writeInt8 keeps only its low
        // eight bits.
        byte[] bytes = transliterator.encode(s);
        writeInt8(bytes.length);
        writeBytes(bytes);
    }

    public void writeStringWithLength16(String s) throws UtilException {
        byte[] bytes = transliterator.encode(s);
        // Here the length field keeps the low sixteen bits, written in the writer's byte order.
        writeInt16(bytes.length);
        writeBytes(bytes);
    }

    public void writeStringWithLength32(String s) throws UtilException {
        byte[] bytes = transliterator.encode(s);
        writeInt32(bytes.length);
        writeBytes(bytes);
    }

    /**
     * Ends the message and passes it on.
     */
    public void send() throws UtilException {
        dataConsumer.send();
    }

    /**
     * Drops what was written but not sent.
     */
    public void empty() throws UtilException {
        dataConsumer.empty();
    }
}
