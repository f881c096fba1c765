/*
 * Extends the generic byte-ordered writer for TDS, switching it to little-endian before anything
 * is written. Each method writes a 16-bit or 32-bit length and then the value. Strings and readers
 * go out as UTF-16LE with the length counted in bytes. ASCII streams are widened to a String and
 * then re-encoded by the inherited string writers. readStream and readReader take exactly the
 * requested count from their source and report END_OF_DATA if the source ends early.
 */
package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilDataConsumer;
import macromedia.util.UtilException;

/**
 * Writes TDS data: numbers little-endian, lengths in front of values. Character values go in the
 * writer's character set (the connection sets it), or as UCS-2, little-endian, for the national
 * types; UCS-2 lengths are in bytes. Streams are read for exactly the length given.
 */
public class SQLServerByteOrderedDataWriter extends UtilByteOrderedDataWriter {

    private static String footprint = "$Revision:   1.0  $";

    public SQLServerByteOrderedDataWriter(UtilDataConsumer dataConsumer) {
        super(dataConsumer);
        // The byte order must be set here, before any write, or lengths and numbers would go out
        // big-endian.
        setToLittleEndian();
    }

    public void writeStringAsUCS2WithLength16(String s) throws UtilException {
        // The length is the encoded size in bytes, so "ab" writes 4 and then four bytes.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_16LE);
        writeInt16(bytes.length);
        writeBytes(bytes);
    }

    public void writeStringAsUCS2WithLength32(String s) throws UtilException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_16LE);
        writeInt32(bytes.length);
        writeBytes(bytes);
    }

    public void writeStreamWithLength16(InputStream in, int length) throws UtilException {
        writeInt16(length);
        writeStream(in, length);
    }

    public void writeStreamWithLength32(InputStream in, int length) throws UtilException {
        writeInt32(length);
        writeStream(in, length);
    }

    /**
     * Writes an ASCII stream as a string in the writer's character set; bytes above 0x7F are
     * taken as ISO-8859-1.
     */
    public void writeAsciiStreamWithLength16(InputStream in, int length) throws UtilException {
        // ISO-8859-1 maps each byte to the char of the same value, so no byte is lost before the
        // inherited writer encodes the String in the writer's character set.
        writeStringWithLength16(new String(readStream(in, length), StandardCharsets.ISO_8859_1));
    }

    public void writeAsciiStreamWithLength32(InputStream in, int length) throws UtilException {
        writeStringWithLength32(new String(readStream(in, length), StandardCharsets.ISO_8859_1));
    }

    /**
     * Writes length characters of the reader as UCS-2.
     */
    public void writeReaderWithLength16(Reader in, int length) throws UtilException {
        writeStringAsUCS2WithLength16(readReader(in, length));
    }

    public void writeReaderWithLength32(Reader in, int length) throws UtilException {
        writeStringAsUCS2WithLength32(readReader(in, length));
    }

    private byte[] readStream(InputStream in, int length) throws UtilException {
        try {
            // readNBytes blocks until it has length bytes or the stream ends; bytes beyond length
            // stay unread in the stream.
            byte[] bytes = in.readNBytes(length);
            if (bytes.length < length) {
                throw new UtilException(UtilException.END_OF_DATA);
            }
            return bytes;
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }

    private String readReader(Reader in, int length) throws UtilException {
        char[] chars = new char[length];
        try {
            // Reader.read may return fewer chars than asked, so the loop continues until exactly
            // length chars are read; a length of 0 gives an empty string without reading.
            for (int offset = 0; offset < length;) {
                int count = in.read(chars, offset, length - offset);
                if (count < 0) {
                    throw new UtilException(UtilException.END_OF_DATA);
                }
                offset += count;
            }
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
        return new String(chars);
    }
}
